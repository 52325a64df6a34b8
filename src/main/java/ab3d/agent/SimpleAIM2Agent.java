package ab3d.agent;

import ab3d.auction.PQBid;
import ab3d.auction.Price;
import ab3d.auction.Quote;
import ab3d.comm.TACProtocol;
import ab3d.util.ClientPrefTuple;
import ab3d.util.InvalidXMLException;
import ab3d.util.Log;
import ab3d.util.TACAuctionTuple;
import ab3d.util.TACGameParams;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;

/**
 * Bids once, right after the game starts, for the cheapest package for each client. adMap slots
 * 0-3 hold inbound flights, 4-7 outbound flights, 8-11 sso hotels and 12-15 tto hotels.
 */
public class SimpleAIM2Agent extends Agent implements  Runnable {

  //class for storing/updating auction type info (bids, prices, results, etc.)
  protected AuctionData[] adMap;

  //current game params
  public TACGameParams gameParams;

  // static prices per auction

  static final int[] prices = {
	306, 351, 257, 347, 
	383, 359, 257, 293, 
	 18,  63,  71,  28, 
	 59, 106, 106,  78
  };

  //agent ctors
  public SimpleAIM2Agent(String host, int port, String agentID, String agentPW) {
    super(host, port, agentID, agentPW);
    // readParams runs here and again in run, which rebuilds adMap, so any prices or bids held
    // before run are dropped.
    readParams();
  }

  public SimpleAIM2Agent(String host, int port, String agentID, String agentPW, Log l) {
    super(host, port, agentID, agentPW, l);
    readParams();
  }

  public SimpleAIM2Agent() {}

  public void stop() {}

  //update the quotes and prices of all open auctions of the current TAC scenario
  public void updatePrices() {
    for(int i = 0; i < 16; i++) {
      if (!adMap[i].closed) {
        // Passes the bid stored by submitBids. That bid is null until this agent has bid in the
        // auction.
        adMap[i].quote = getQuote(adMap[i].bid, adMap[i].id);
        if (adMap[i].quote.as.intValue() == TACProtocol.AS_AUCTION_CLOSED) {
          // A closed auction is priced at 99999, the same value getPackages starts its search
          // from, so any pairing that needs it looks prohibitively expensive.
          adMap[i].price = 99999;
          adMap[i].closed = true;
        } else {
          // Allow for negative ask
          adMap[i].price = Math.max(0, adMap[i].quote.lastAskPrice.intValue());
        }
      }
    }
    String s = "prices: ";
    for(int i = 0; i < 16; i++)
      s += adMap[i].price + " ";
    log(2, "SimpleAIM2Agent::updatePrices, " + s);
  }

  public void readParams() {
    final int numAuctions = 16;

    Vector aData = new Vector();
    List tupleList = getGameAuctionIDs();
    TACAuctionTuple at = null;
    // Add all to vector
    Iterator i = tupleList.iterator();
    while(i.hasNext()) {
	Element e = (Element)i.next();
	try {
	    at = new TACAuctionTuple(e);
	} catch (InvalidXMLException _e) {
	    // On a malformed tuple this returns before adMap is built and flags commandStatus. adMap
	    // and gameParams keep their earlier values, which are null on the first call.
	    deb("invalid message");
	    commandStatus = _BAD_MESSAGE;
	    return;
	}
	aData.add(at);
    }

    adMap = new AuctionData[numAuctions];
    for (int i1 = 0; i1 < numAuctions; i1++)
      adMap[i1] = new AuctionData();

    for (Enumeration e = aData.elements(); e.hasMoreElements(); ) {
      TACAuctionTuple tup = (TACAuctionTuple) e.nextElement();
      int day = tup.day;
      // Hotel type 0 fills the tto slots and type 1 the sso slots. Categories other than hotel and
      // flight are skipped, and a repeated day and type overwrites the earlier id.
      if (tup.category.equals("hotel")) {
        if (tup.type.intValue() == 0)
          adMap[tto(day)].id = tup.id;
        else if (tup.type.intValue() == 1)
          adMap[sso(day)].id = tup.id;
        else {
          log(1, "SimpleAIM2Agent::readParams, invalid hotel param");
          // Any other hotel type stops the process with status -1.
          System.exit(-1);
        }
      } else if (tup.category.equals("flight")) {
        if (tup.type.intValue() == 0) {
          log(2, "flight " + tup.type.intValue() + "," + day + "," + ifo(day));
          adMap[ifo(day)].id = tup.id;
        } else if (tup.type.intValue() == 1) {
          log(2, "flight " + tup.type.intValue() + "," + day + "," + ofo(day));
          adMap[ofo(day)].id = tup.id;
        } else {
         log(2, "invalid flight param");
          System.exit(-1);
        }
      }
    }
    // All 16 slots must have an id, or the process exits with status 1.
    for(int i1 = 0; i1 < numAuctions; i1++) {
      if (adMap[i1].id == null) {
        log(2, "missing auction ID: " + i1);
        System.exit(1);
      }
    }

    //read current game params
    gameParams = readGameParams();
  }

  //read game params for specified game
  public TACGameParams readGameParams(Integer gID) {
    Element e = getGameParams(gID);
    try {
      gameParams = new TACGameParams(e);
    } catch (InvalidXMLException _e) {
      commandStatus = _BAD_MESSAGE;
      return null;
    }
    return gameParams;
  }

  //read game params for current game
  public TACGameParams readGameParams() {
    return readGameParams(gameID);
  }

  /**
   * Runs a single cycle. sleep is passed the start time as an absolute moment, not a duration.
   * After that, prices are read once and one round of bids goes in; nothing is rebid later.
   */
  public void run() {
    //set logger's agent ID
    log_loc = "ba";

    //set game params
    readParams();

    //sleep until game begins
    sleep(getStartTime().longValue());

    //update auction prices at beginning of game
    updatePrices();

    //get number of flights and hotels per auction (the packages to buy)
    int[] packages = getPackages();

    //submit bids based on packages calculated
    submitBids(packages);
  }

  public void submitBids(int[] packages) {
    for(int i = 0; i < 16; i++)
      if (packages[i] > 0) {
        PQBid b = new PQBid();
        // Every buy bid uses the same limit price of 1000 for the full count, whatever the quote.
        b.addPoint(packages[i], new Price((float) 1000));
        // The returned bid is kept so that later quotes are fetched against it.
        b = (PQBid)submitBid(b, adMap[i].id);
        adMap[i].bid = b;
      }
  }

  //figure out what packages to buy
  public int[] getPackages() {
    int penalty = 0, SScost = 0, TTcost = 0, best = 0;
    int[] FlightsAndHotels = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

    //for each guest preference, do:
    for (Enumeration e = gameParams.clientPrefs.elements(); e.hasMoreElements(); ) {
      log(2, "SimpleAIM2Agent::getPackages");
      int bestArrive = 0, bestDepart = 0, bestType = 0;
      best = 99999;
      ClientPrefTuple cp = (ClientPrefTuple) e.nextElement();

      //calculate cost for each arrive/depart day combination
      for(int ad = 1; ad <= 4; ad++) {
        // Arrival runs 1-4 and departure runs after it up to 5, with one hotel night per day from
        // arrival up to, but not including, departure. For a client preferring days 1 to 3, ad=2
        // and dd=4 cost a penalty of 100*(1+1) = 200 and use nights 2 and 3.
        for(int dd = ad + 1; dd <= 5; dd++) {
          //calculate penalty due to non-ideal arr/dep times
          penalty = 100 * (Math.abs(cp.arrival.intValue() - ad) + Math.abs(cp.departure.intValue() - dd));
          //cost of single/single booking
          SScost = penalty + adMap[ifo(ad)].price + adMap[ofo(dd)].price;
          //total package cost is SSCost (travel penalty and flights) - btwHotel value (guest preference)
          //hotel 1 price + hotel 2 price is what you pay
          TTcost = SScost - cp.hotel.intValue();
          //add hotel 1 price + hotel 2 price to single/single booking cost
          int hotelttcost = 0;
          int hotelsscost = 0;
          for(int i = ad; i < dd; i++) {
            hotelsscost += adMap[sso(i)].price;
            hotelttcost += adMap[tto(i)].price;
          }
          SScost += hotelsscost;
          TTcost += hotelttcost;
          //if single/single (SS) booking is cheaper than min cost, set min cost to SS cost
          if (SScost < TTcost && SScost < best) {
            // Reached only when SS is strictly below both TT and best; a tie between SS and TT
            // goes to the TT branch.
            bestArrive = ad;
            bestDepart = dd;
            bestType = _SS_;
            best = SScost;
          } else if (TTcost < best) {
            //if two consecutive (TT) booking is cheaper than min cost, set min cost to TT cost
            bestArrive = ad;
            bestDepart = dd;
            bestType = _TT_;
            best = TTcost;
          }
        }
      }

      //for current guest preferences, increment # of desired flights
      FlightsAndHotels[ifo(bestArrive)]++;
      // Each client adds one inbound and one outbound flight, then one room per night in the
      // chosen hotel type.
      FlightsAndHotels[ofo(bestDepart)]++;

      //increment # of desired hotels for each day for which we stay
      if (bestType == _SS_)
        for(int i = bestArrive; i < bestDepart; i++) {
          FlightsAndHotels[sso(i)]++;
        }
      else
        for(int i = bestArrive; i < bestDepart; i++) {
          FlightsAndHotels[tto(i)]++;
        }
    }

    String s = "pkg: ";
    for(int i = 0; i < 16; i++)
      s += FlightsAndHotels[i] + " ";
    log(2, "SimpleAIM2Agent.getPackages, " + s);
    // The counts use the same 16-slot layout as adMap.
    return FlightsAndHotels;
  }

  private class AuctionData {
    public Integer id;
    public int price;
    public Quote quote;
    public int holdings;
    public Vector values;
    public PQBid bid;
    public boolean closed;

    /**
     * A price of -1 means no quote has been read yet for this slot.
     */
    public AuctionData() {
      id = null;
      holdings = 0;
      price = -1;
      values = null;
      bid = null;
      closed = false;
      quote = null;
    }
  }

  //map day to inbound flight auction (entries 0-3 of auction map)
  public static int ifo(int day) { //ifo = inflight for each day
    // Days 1-4 map to slots 0-3.
    return day-1;
  }

  //map day to outbound flight auction (entries 4-7 of auction map)
  public static int ofo(int day) { //ofo = outflight for each day
    // Days 2-5 map to slots 4-7.
    return day+2;
  }

  //map flight day to hotel auction for single-single booking
  public static int sso(int day) { //ss hotel for each day
    // Days 1-4 map to slots 8-11.
    return day+7;
  }

  //map flight day to hotel auction for two consecutive booking
  public static int tto(int day) { //tt = two-two booking for each day
    // Days 1-4 map to slots 12-15.
    return day+11;
  }

  //declare SS and TT bid types
  public static int _SS_ = 0;
  /**
   * bestType starts at 0, which equals _SS_.
   */
  public static int _TT_ = 1;
}
