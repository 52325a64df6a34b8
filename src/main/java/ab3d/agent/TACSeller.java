package ab3d.agent;

import ab3d.auction.PQBid;
import ab3d.auction.Price;
import ab3d.util.GameParams;
import ab3d.util.InvalidXMLException;
import ab3d.util.Log;
import ab3d.util.TACAuctionTuple;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.jdom.Element;

/**
 * Agent that sells flights and hotels and perturbs the flight prices
 * during the game.
 */

public class TACSeller extends Agent implements  Runnable {

  //this agent's logger
  public Log log;

  //auction game length, in milliseconds (1000 * 60 * 12, a 12 minute game)
  private static long gameLength = 720000;
  /**
   * Int copy of gameLength used in perturbFlights; change both values together.
   */
  private static int  gameLengthi = 720000;

  //upper bounds for flight price perturbation
  protected int[] flightUBounds;
  //flight prices
  protected int[] flightPrices;

  //maps auction slots to auction ids and prices
  protected AuctionData[] adMap;

  //current game params
  protected GameParams gameParams;

  //used in determining amount to perturb flight quotes
  protected Random rNums = new Random();

  //agent ctors
  public TACSeller(String host, int port, String agentID, String agentPW) {
      super(host, port, agentID, agentPW);
      readParams();
      // perturbFlights measures elapsed time from startTime, which is set here.
      startTime = getStartTime();
      updateServerLag();
  }
  public TACSeller(String host, int port, String agentID, String agentPW, Log l) {
      super(host, port, agentID, agentPW, l);
      readParams();
      updateServerLag();
  }
  public TACSeller() {}

  public void stop() {}

  //read game parameters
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
        deb("invalid message");
        commandStatus = _BAD_MESSAGE;
        return;
      }
      aData.add(at);
    }

    adMap = new AuctionData[numAuctions];
    for(int i1 = 0; i1 < numAuctions; i1++)
      adMap[i1] = new AuctionData();

    for (Enumeration e = aData.elements(); e.hasMoreElements(); ) {
      TACAuctionTuple tup = (TACAuctionTuple)e.nextElement();
      int day = tup.day;
      if (tup.category.equals("hotel")) {
        if (tup.type.intValue() == 0)
          adMap[tto(day)].id = tup.id;
        else if (tup.type.intValue() == 1)
          adMap[sso(day)].id = tup.id;
        else {
          log(1, "TACSeller::readParams(), invalid hotel param");
          System.exit(-1);
        }
      } else if (tup.category.equals("flight")) {
        log(2,"TACSeller::readParams() flight " + tup.type.intValue() + "," + day);
        if (tup.type.intValue() == 0)
          adMap[ifo(day)].id = tup.id;
        else if (tup.type.intValue() == 1)
          adMap[ofo(day)].id = tup.id;
        else {
          log(1,"TACSeller::readParams(), invalid flight param");
          System.exit(-1);
        }
      }
    }
    for(int i1 = 0; i1 < numAuctions; i1++) {
      if (adMap[i1].id == null) {
        log(1, "TACSeller::readParams(), missing auction ID: " + i1);
        System.exit(1);
      }
    }

  }

  public void run() {
    log_loc = "sa";

    // Joins a game only when none has been chosen yet.
    if(gameID == null)
      super.nextGame();

    //set game params
    readParams();

    // Set initial flight prices and hotel sell bids
    initFlights();
    initHotels();

    long lstarttime = getStartTime().longValue();
    // The wait is skipped once the start has passed; sleep takes an absolute time, as sleeptime +
    // now() below shows. The loop tests for the end before sleeping 24-31 s, so the last
    // perturbation can land up to 31 s after gameLength.
    if(now().longValue() < (lstarttime)) sleep(lstarttime);

    // Perturb flights on this server, then submit them
    while(now().longValue() < (lstarttime + gameLength)) {

        //get random sleep time
        long sleeptime = (rNums.nextInt(8) + 24) * 1000;

        //sleep
        sleep(sleeptime + now().longValue());

        //perturb and update flight bids
        perturbFlights();

    }

    //game over
    log(2, "TACSeller::run, Game Over, TACSeller Exiting . . .");
  }

  public void initFlights() {
    log(2, "TACSeller::initFlights");

    //create array for upper bounds
    flightUBounds = new int[8];

    // Each flight gets its own drift bound of 0-79 and a starting price of 250-399.
    for(int i = 0; i < 8; i++) {
      //set uBound value for random price perturbation
      flightUBounds[i] = rNums.nextInt(80);

      // start out as somewhat random quantity
      adMap[i].price = rNums.nextInt(150) + 250;
    }
    updateFlightBids();
  }

  //perturb flight prices and update bids on flight auctions
  public void perturbFlights() {
    Long elapsed = now().diff(startTime).getTimestamp();
    log(2, "TACSeller::perturbFlights, Updating Flights, elapsed: " + elapsed.toString());

    //update prices for flights
    for(int i = 0; i < 8; i++) {

        // Calculate the perturbation based on the time elapsed
        int tempInt      = elapsed.intValue() * flightUBounds[i];
        // With a bound of 40 at 360000 ms, tempInt = 14,400,000 and tempUBound = 10 + 20 = 30, so
        // the step is -10 to +29. At the start the step is -10 to +9. The largest product, 720000
        // * 79, fits in an int.
        int tempUBound   = (10 + tempInt/ gameLengthi);

        // Perturb the flight prices: modify ubound to be ubound * elapsed/game length
        adMap[i].price = adMap[i].price + rNums.nextInt(tempUBound + 10) - 10;

        // Keep flight prices between 150 and 800
        adMap[i].price = Math.max(adMap[i].price, 150);
        // The clamp runs after every step, so the price stays within 150-800.
        adMap[i].price = Math.min(adMap[i].price, 800);

    }

    //update bids for flight auctions
    updateFlightBids();

  }

  //update bids on flight auctions
  public void updateFlightBids() {
      for(int i = 0; i < 8; i++){
          PQBid bid = new PQBid();
          // A negative quantity offers flights for sale; every call posts a bid at the current
          // price.
          bid.addPoint(-10000, new Price(adMap[i].price));
          submitBid(bid, adMap[i].id);
      }
  }

  //Offer rooms for sale in the hotel auctions
  public void initHotels() {

    log(2, "TACSeller::initHotels");

    for(int i = 8; i < 16; i++) {
        PQBid bid = new PQBid();
        // Offers 16 rooms per hotel auction at price 0, once per game.
        bid.addPoint(-16, new Price(0.0F));
        submitBid(bid, adMap[i].id);
    }

  }

  //class AuctionData
  private class AuctionData {
      public Integer id      = null;
      /**
       * Holds -1 until initFlights sets a flight price; hotel slots keep -1.
       */
      public int price       = -1;

      public AuctionData() {
      }
  }

  //map day to inbound flight auction
  public static int ifo(int day){ //ifo = inflight for each day
     // Days 1-4 map to slots 0-3.
     return day-1;
        }
  //map day to outbound flight auction
  public static int ofo(int day){ //ofo = outflight for each day
     // Days 2-5 map to slots 4-7.
     return day+2;
        }
  //map flight day to hotel auction

  public static int sso(int day){ //ss hotel for each day
     // Days 1-4 map to slots 8-11.
     return day+7;
        }
  //map flight day to hotel auction
  public static int tto(int day){ //tt = two-two booking for each day
     // Days 1-4 map to slots 12-15.
     return day+11;
        }

  //declare SS and TT bid types
  public static int _SS_ = 0;
  public static int _TT_ = 1;
}
