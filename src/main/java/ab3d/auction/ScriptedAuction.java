/*
 * Runs an auction whose behaviour comes from a parsed script. parseParams builds the script and
 * takes its config, and subClassInit resets the quote and clear state and registers the script's
 * trigger predicates. Predicates on time are put on the message queue and fired through
 * processPredicate, while predicates on validBid fire after every accepted bid. processBid parses
 * a bid in the configured language, checks permissions, replacement hash, dominance and
 * beat-the-quote rules, then stores or removes it in the order book. Trigger actions call clear,
 * quote and close, which write results to the game cache and update the last clear, bid and quote
 * times shared with the message queue.
 */
package ab3d.auction;

import ab3d.auction.multiAttribute.MABid;
import ab3d.comm.TACProtocol;
import ab3d.util.Log;
import ab3d.util.TimeStamp;

import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Vector;

public class ScriptedAuction extends Auction {
  /**
   * Parsed script; subClassInit registers predicates only when this has been set by parseParams
   * beforehand.
   */
  public AucScript script;

  /**
   * Shared Boolean values that validBid switches between.
   */
  public static final Boolean TRUE=new Boolean(true), FALSE=new Boolean(false);

  //Attributes not in Auction base class
  public Vector bidPreds;
  /**
   * Predicates on time, enqueued once in loadPredicates; bidPreds holds the predicates on
   * validBid, which are fired in list order after each accepted bid.
   */
  public Vector timePreds;
  /**
   * Action names Trigger.validateAction accepts besides set declarations; each has a matching
   * branch in Trigger.activate.
   */
  public static final String[] validActions={"clear","quote","close","shutdown","flushBids"};

  /**
   * TRUE only while postBid fires the bid predicates, FALSE at every other time.
   */
  public Boolean validBid;

  public Price getLastClearPrice() { return lastClearPrice;}
  public TimeStamp getFinalClearTime() { return finalClearTime; }
  public TimeStamp  getNextClearTime() {  return nextClearTime; }

  public TimeStamp getLastClearTime() { return lastClearTime; }
  public TimeStamp getNextQuoteTime() { return nextQuoteTime;}
  public TimeStamp getLastQuoteTime() { return lastQuoteTime;}


  /*************
   * Auction initialization
   *************/

 public void parseParams( String params   ) throws IllegalAuctionParametersException  {
   log(2, "ScriptedAuction::parseParams, parsing script: \n"+params);
   script=new AucScript(log, params,auction_id);

   log(2, "ScriptedAuction::parseParams, loading configs");
   config=script.config;
 }

/**
 * Best bid and ask prices from the latest quote in which both sides existed; lastAskQuote is the
 * price the beat-the-quote check in processBid nets against.
 */
public Price lastAskQuote;
public Price lastBidQuote;

public void subClassInit()  {

  // -1 marks that no quote, clear or final clear has happened yet; both quote prices start at 0
  // until quote sets them.
  lastQuoteTime= new TimeStamp(-1);
  lastClearTime= new TimeStamp(-1);
  lastClearPrice = new Price(-1.0F);
  finalClearTime = new TimeStamp(-1);
  validBid=FALSE;
  lastAskQuote=new Price(0.0F);
  lastBidQuote=new Price(0.0F);

  if (script!=null) loadPredicates(script.triggers);
}

/**
 * Rebuilds both lists from scratch, sorting each predicate of each trigger's clause by its first
 * parameter; a predicate on neither validBid nor time is logged and dropped. A trigger with two
 * predicates is registered once per predicate, and each firing rechecks the whole clause.
 */
public void loadPredicates(Vector triggers) {

  bidPreds= new Vector();
  timePreds= new Vector();

  Enumeration e=triggers.elements();
  while (e.hasMoreElements()) {
    Trigger t= (Trigger)e.nextElement();

    Enumeration e2=t.clause.predicates.elements();

    while (e2.hasMoreElements()) {

      TriggerPredicate p=(TriggerPredicate)e2.nextElement();
      log(2, "ScriptedAuction::loadPredicates, predicate: "+p.toString());

      if (p.param1.equals("validBid")) {
	bidPreds.add(p);
      }
      else if (p.param1.equals("time")) {
	try {
	  timePreds.add(p);
	}
	catch (Exception ex) {
	  log(1,"ScriptedAuction::loadPredicates, "+Log.stackTraceToString(ex));

	}
      }
      else log(1, "unimplemented time predicate");
    }
  }

    // Time predicates go onto the message queue so that it can hand them back to processPredicate.
    Enumeration e1=timePreds.elements();

    while (e1.hasMoreElements()) {
      Message m=(Message)e1.nextElement();
      if (DEBUG) log(2, "ScriptedAuction::loadPredicates, enqueing timepred: "+m.toString());
      enqueue(m);
    }
}

/**
 * Stores a copy of the clear time rather than the caller's object, then passes the time on to the
 * message queue.
 */
private void postClear(TimeStamp cleartime) {
  lastClearTime= new TimeStamp(cleartime.longValue());
  message_queue.updateLastClearTime(cleartime);
}

private void postBid(TimeStamp bidtime)    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException{
  // Bid predicates fire while validBid is TRUE and before lastBidTime and the queue are updated,
  // so a trigger run here still sees the previous bid time.
  validBid=TRUE;
  fireBidPredicates(bidtime,this);

  validBid=FALSE;
  lastBidTime=bidtime;
  message_queue.updateLastBidTime(bidtime);
}

private void postQuote(TimeStamp quotetime) {
  lastQuoteTime= quotetime;
  message_queue.updateLastQuoteTime(quotetime);
}

/**
 * Fires a predicate the message queue hands back; Trigger.activate then tests the whole clause at
 * the message's timestamp.
 */
public void processPredicate(Message m)     throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException{
  ((TriggerPredicate)m).fire(m.timestamp, this);
}







  /**
   * Matches bids by the rule config.matching_fn names: earliest, uniform with pricing_k, or
   * bbvickrey; any other name is only logged and leaves transactions null.
   */
  public void clear(TimeStamp transTime) { //note that trans time isn't necessarily == message time

    Vector transactions=null;

    if (config.matching_fn.equals("earliest" )) {
      log(2, "ScriptedAuction::clear earliest "+getID());
      transactions=orderbook.earliestPriceClear(transTime);
    }
    else if (config.matching_fn.equals("uniform")) {
      log(2, "ScriptedAuction::clear uniform,  "+getID());
      transactions=orderbook.uniformPriceClear(transTime, config.pricing_k);
    }
    else if (config.matching_fn.equals("bbvickrey")) {
      log(2, "ScriptedAuction::clear bbvickrey, "+getID());
      transactions=orderbook.BBVickreyPriceClear(transTime);
    }
    else log(1, "ScriptedAuction::clear, undefined matching function-->"+config.matching_fn);


    // A null result, including the one an unknown rule gives, still records the clear time.
    if (transactions==null) {
      postClear(transTime);
      return; //no cleared transactions or uncleared bids
    }

    Enumeration e=transactions.elements();

    while (e.hasMoreElements() ) {

      Transaction t=(Transaction)e.nextElement();

      gameCache.putTrans(t);

      // lastClearPrice ends as the price of the last transaction in the vector; prices 10 then 12
      // leave 12.
      lastClearPrice=t.price;
    }

    //report the bids touched by this clear


   Enumeration e1=orderbook.getClearedBids();

    // getClearedBids may return null, in which case no bids are reported.
    while (e1!=null&&  e1.hasMoreElements() ) {

      Bid b=(Bid)e1.nextElement();

       TimeStamp closeTime;
       // A bid left with neither buy nor sell offers is reported closed at transTime; one that
       // still holds offers gets a zero close time.
       if (!b.containsBuyOffers()&&!b.containsSellOffers()) {
	 closeTime = transTime;
       }
       else {
	 closeTime=new TimeStamp(0);
       }
       gameCache.putBid(b, TACProtocol.RR_NOT_REJECTED, TACProtocol.PS_TRANSACTED, closeTime);
    }

    // Runs after all reporting so the recorded clear time follows the cache updates.
    postClear(transTime);
  }

  /**
   * Reads the best bid and ask, stores the quote strings with the last clear price, last clear
   * time and status in the cache, then records the quote time.
   */
  public void quote(TimeStamp ts) {

    log(2,"ScriptedAuction::quote");
    PQBid b=(PQBid) orderbook.getBidQuote(0.0F);
    PQBid a=(PQBid) orderbook.getAskQuote(0.0F);

    PQPoint bq=null, aq=null;
    // The crossed-quote check and the saved prices need both sides; with one side empty,
    // lastBidQuote and lastAskQuote keep their earlier values.
    if (b!=null&&a!=null) {

      bq=b.bidArray[0];
      aq=a.bidArray[0];

    // A bid above a positive ask is only logged with a dump of the book; the quote still goes out.
    if  (bq.comparePrice(aq) == 1 && aq.getprice().getprice()>0.0F) {

      log(1, "ScriptedAuction::quote bid > ask "+ bq.getprice()+">"+aq.getprice());
      orderbook.logBids();

    }
    }

    gameCache.putQuotes(orderbook.getQuoteString( config.bid_btq_delta), orderbook.getAgentQuoteStrings(config.bid_btq_delta), getLastClearPrice(),
                        ts, getLastClearTime(), getStatus()  );

    postQuote(ts);

    if (bq!=null)
      lastBidQuote=bq.getprice();

    if (aq!=null)
      lastAskQuote=aq.getprice();
  }


  public void close(TimeStamp ts) {

    log(2,"close, auction closing at "+ ts);

    // Clearing comes first so the final quote reflects the book after the last trades; closed is
    // set before that quote, so it carries the closed status.
    clear(ts);
    closed=true;
    quote(ts);

    // The close time stored in the cache comes from now(), not from ts; shutdown runs last.
    gameCache.setAuctionClosed(now());
    shutdown();

  }

 /*******************
   * Message Processing Interface
   *******************/

  public boolean processBid(Message m) throws  NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException   {

    // Returns false after a cache failure or rejection notice at the first failing check; reaching
    // the end means the bid was stored or removed and the bid predicates fired.
    log(3,"ScriptedAuction::processBid, processing bidID "+m.message_id);

    Bid bid =null;

    // The configured bid language picks the parser; parse errors and unknown languages are
    // reported as failed, not as rejected.
    if (config.auction_bid_language.equals("pq")) {

      try {
	bid=new PQBid(m);
      }
      catch (BadBidStringException bbse) {
	log(1, "error parsing pq bid "+bbse.toString());
	bbse.printStackTrace();

	gameCache.notifyCacheBidFailed(m, "bogus bid string");
	return false;

      }

    }

    else if (config.auction_bid_language.equals("xor")) {
      try {
	bid=new XorBid(m);
      }
      catch (BadBidStringException bbse) {
	log(1, "error parsing xor bid "+bbse.toString());
	bbse.printStackTrace();

	gameCache.notifyCacheBidFailed(m, "bogus bid string");
	return false;

      }
    }
    else if (config.auction_bid_language.equals("ma")) {
      try {
	bid=new MABid(m);
      }
      catch (BadBidStringException bbse) {
	log(1, "error parsing xor bid "+bbse.toString());
	bbse.printStackTrace();

	gameCache.notifyCacheBidFailed(m, "bogus bid string");
	return false;

      }
    }
    else {
      log(1,"ScriptedAuction::processBid, bidtype not supported");
      gameCache.notifyCacheBidFailed(m, "bidtype not suppoted");
      return false;
    }


    int agentid=bid.getAgentID();


    // A bid with neither buy nor sell offers skips both permission checks and later withdraws the
    // agent's standing bid.
    if (bid.containsSellOffers()) {
      if (!config.directory.canSell(agentid)) {
	log(3, "processBid, sell permission reject");
	gameCache.notifyCacheBidRejected(bid,"sell permission",TACProtocol.RR_SELL_NOT_ALLOWED);
	return false;
      }
    }
    if (bid.containsBuyOffers()) {
      if (!config.directory.canBuy(agentid)) {
	log(3,"processBid, buy permission reject");
	gameCache.notifyCacheBidRejected(bid,"buy permission",TACProtocol.RR_BUY_NOT_ALLOWED);
	return false;
      }
    }
    Bid prior_bid=orderbook.getBid(agentid);


    // With a replacement hash, a prior bid must exist and its current active string must equal the
    // hash, else the bid is rejected as not found or changed.
    if (bid.bidHash!=null) //hash to replace bid is included

      if (prior_bid==null) {
	log(3,"trying to replace null prior bid");
	gameCache.notifyCacheBidRejected(bid,"replace, not found",TACProtocol.RR_BID_NOT_FOUND);
	return false;

      }
      else if (!prior_bid.activeBidString().equals(bid.bidHash)) { //hash doesn't match active bid
      log(3,"processBid, bid changed, this // previous: "+bid.toXMLString()+" // "+prior_bid.toXMLString());
      gameCache.notifyCacheBidRejected(bid,"replace, bid changed ",TACProtocol.RR_ACTIVE_BID_CHANGED);
      return false;
    }


    // Dominance and beat-the-quote rules apply only when the agent already holds a bid; a first
    // bid skips them.
    if (prior_bid!=null) {
      log(3,"ScriptedAuction::processBid, prior bid not null: "+prior_bid.toXMLString());

      // Ascending accepts only results of at least 1 and descending only results of at most -1, so
      // 0 fails both; any other setting accepts every result. The sell check below follows the
      // same rule.
      int b_dom=(bid.bDominates(prior_bid));

      //ascending: the new bid must dominate the prior one; descending: the prior one must dominate the new bid
      if (config.bid_dominance_buy.equals("ascending") && b_dom < 1
          || config.bid_dominance_buy.equals("descending") && b_dom > -1 ) {

        log(3, "processBid, buy dominance reject");
	gameCache.notifyCacheBidRejected(bid,"buy dominance",TACProtocol.RR_BID_NOT_IMPROVED);
	return false;
      }

      int s_dom=(bid.sDominates(prior_bid));

      if (config.bid_dominance_sell.equals("ascending") && s_dom < 1
          || config.bid_dominance_sell.equals("descending") && s_dom > -1) {

	log(3, "processBid, sell dominance reject");
	gameCache.notifyCacheBidRejected(bid,"sell dominance",TACProtocol.RR_BID_NOT_IMPROVED);
	return false;
      }

      // Nets the new bid against a one-point bid at the last ask quote; the resulting allocation
      // must contain the agent's previous allocation, or the bid is rejected as not beating the
      // quote.
      if (config.bid_btq==1) { //check btq
	log(3, "processBid, checking btq");
	Bid aq=new PQBid();
	((PointBid)aq).addPoint(0,lastAskQuote);
	Bid alloc=bid.netOffer(aq,config.bid_btq_strict);

	Bid previous_alloc = orderbook.lastAlloc(bid.getAgentID());
	if (previous_alloc!=null && !alloc.contains(previous_alloc)) {
	  log(3,"previous alloc: "+((PQBid)previous_alloc).bidArray[0].getquantity());
	  log(3,"current alloc : "+((PQBid)alloc).bidArray[0].getquantity());
	  log(3,"processBid, btq reject, btq, strict = "+ config.bid_btq_strict);
	  gameCache.notifyCacheBidRejected(bid,"btq, strict = "+ config.bid_btq_strict,TACProtocol.RR_PRICE_NOT_BEAT);
	  return false;
	}
      }
    }
      // An empty bid withdraws the agent's standing bid instead of being inserted.
      if (!bid.containsSellOffers()&&!bid.containsBuyOffers()) {
	log(2, "ScriptedAuction::processBid, removing bidID for agentID "+bid.agent_id);
	orderbook.removeBid(agentid);
      }
      else {
	log(2,"ScriptedAuction::processBid, inserting bidID " +bid.bid_id+" agentID "+bid.agent_id+": "+bid.activeBidString());
	orderbook.insertBid(bid);
      }

      // The cache is told the bid was accepted before its predicates fire, so a clear that they
      // make reports the bid transacted last.
      gameCache.notifyCacheBidAccepted(bid);
      // Runs on every accepted bid, including withdrawals, so bid predicates fire for both.
      postBid(m.timestamp);

    return true;
  }


  /**
   * Queries are accepted and ignored.
   */
  public void processQuery(Message m)   {

  }

  public TimeStamp time() {
    return now();
  }



public void logConfigs() {
  // Logs each raw configuration key with its value at level 2.
  Enumeration e=config.raw_values.keys();

  while (e.hasMoreElements()) {
    String s=(String)e.nextElement();
    String v=(String)config.raw_values.get(s);
    log(2,"ScriptedAuction::logConfigs: "+s+"=="+v);
  }
}


  /**
   * Validates every trigger even after a failure, printing each failure, and returns false if any
   * failed.
   */
  public boolean validateTriggers(Vector triggers) {
    boolean ret=true;

    Enumeration e=triggers.elements();


    while (e.hasMoreElements()) {
      Trigger t=(Trigger)e.nextElement();
      try {
	t.validate();
      }

      catch (InvalidTriggerException ex) {
	ex.printStackTrace();
	System.out.println("Invalid trigger: "+ex.toString());
	ret=false;
      }
    }

    return ret;

  }


  /**
   * Fires each validBid predicate in load order against the given auction; one firing may clear,
   * quote or close before the next predicate runs.
   */
  public void fireBidPredicates(TimeStamp t, ScriptedAuction a) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException, InstantiationException{
    boolean ret=true;

    Enumeration e=bidPreds.elements();

    while (e.hasMoreElements()) {

      TriggerPredicate p=(TriggerPredicate)e.nextElement();
      p.fire(t,a);
    }

    }

  }
