/*
 * XorState represents one candidate selection of XorPoint entries, as a summed signed quantity q
 * and a summed price p together with the points that produced them. A state is built either from a
 * single point, shifted by its parent bid's marginal capacity and price, or by merging two
 * existing states. GetUnpricedTransactions turns the chosen points into one XorTransaction per
 * agent and trims excess sell units. GetBidIDs and GetAgentIDs index the chosen points' bids.
 * PrintMCKPToFile writes a text report combining this state with results from XorStates and
 * XorOrderBook.
 */
package ab3d.auction;

import ab3d.util.Log;
import ab3d.util.TimeStamp;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;


public class XorState {
    //passed into state from the logger
	private Log log;
	//passed into state from the order book
	private int aucID;

	/**
	 * q keeps the sign convention of XorPoint (buy positive, sell negative), and p is the matching
	 * signed sum built by the constructors.
	 */
	public int q;
	public Price p;
	public LinkedList chosenPoints;
	
	/**
	 * Each message is prefixed with the auction id, and it goes to standard output when no Log was
	 * supplied.
	 */
	private void log(int level, String s) {
		s= aucID+","+"XorState::"+s;
		if(log == null) { System.out.println(level+"|a|"+s); return; }
		log.log(level, "a", s);
	}

	public XorState(XorPoint pt, Log log, int aucID) {
		this.log = log;
		this.aucID = aucID;
		XorBid bid = pt.parent;
		// A sell point's payment is negated so that p is signed like q. For example, a point of -2
		// units with payment 10 gives p = -10 and q = -2.
		if(pt.quantity >= 0) 
			p = new Price(pt.payment.doubleValue());
		else
			p = new Price((-1) * pt.payment.doubleValue());
		q = pt.quantity;
		// With a parent bid, the bid's margCapacity is added to q and its margPrice is subtracted
		// from p. Continuing the example with margCapacity 3 and margPrice 4 gives q = 1 and p =
		// -14.
		if(bid != null){
			q += bid.margCapacity;
			
			p = new Price(p.doubleValue() - bid.margPrice);
		}
		chosenPoints = new LinkedList();
		chosenPoints.add(pt);
	}
	/**
	 * Sums q and p, and copies s1's points and then s2's into a fresh list, so the XorPoint
	 * objects end up shared between the states.
	 */
	public XorState(XorState s1,XorState s2, Log log, int aucID) {
		this.log = log;
		this.aucID = aucID;
		q = s1.q+s2.q;
		p = new Price(s1.p.doubleValue()+s2.p.doubleValue());
		chosenPoints = new LinkedList();
        chosenPoints.addAll(s1.chosenPoints);
        chosenPoints.addAll(s2.chosenPoints);
	}


	public String ChosenPointsToString() {
		StringBuffer s = new StringBuffer(chosenPoints.size()*20);
		Iterator i = chosenPoints.iterator();
		while(i.hasNext()) {
  			XorPoint xp = (XorPoint) i.next();
			XorBid bid = xp.parent;
			String bidId;
			if(bid != null && bid.bid_id != null) bidId = bid.bid_id.toString();
			else bidId = "null";
			s.append(xp.toQPString()+"[bid="+bidId+"]");
		}
		return s.toString();
	}
	public String ToQPString() {
		return "("+q+"@"+p.doubleValue()+")";
	}
	/**
	 * Clamped at zero: with p = -14 and margSurplus 5 the result is 0, not -9.
	 */
	public double GetSurplus(double margSurplus) {
		return Math.max(0.0,p.doubleValue() + (margSurplus));
	}
	public int GetSurplusQty() {
		return Math.max(0, q);
	}
	public ArrayList GetUnpricedTransactions(TimeStamp ts) {
		log(2, "GetUnpricedTransactions(TimeStamp ts) entering");

		// Keyed by agent id, so a later point from the same agent replaces that agent's earlier
		// transaction, and values come out in ascending agent-id order.
		TreeMap trans = new TreeMap();
        boolean buyer = false;
        boolean seller = false;
        int totalQtyMatched = 0;
		log(2, "iterating over "+chosenPoints.size()+" chosenPoints");
		ListIterator i = chosenPoints.listIterator();
		while(i.hasNext()) {
  			XorPoint pt = (XorPoint) i.next();
			XorBid bid = pt.parent;
			Integer agentID, bidID;
			if(bid == null) {
				agentID = null;
				bidID = null;
			} else {
				 agentID = bid.agent_id;
				 bidID = bid.bid_id;
			}
            if(pt.quantity > 0)
               buyer = true;
            if(pt.quantity < 0)
               seller = true;
            // The signed sum counts buy units minus sell units across all chosen points, including
            // zero-quantity ones, which add nothing.
            totalQtyMatched += pt.quantity;
            // Zero-quantity points are logged nowhere and produce no transaction.
            if(pt.quantity != 0) {
            	log(2, "agent "+agentID+" transacted "+pt.quantity+" units bidID "+bidID+" (price= "+pt.payment.doubleValue()+")");
                trans.put(agentID, new XorTransaction(pt.quantity, pt.payment, agentID, ts, bid));
            }
		}
		//assign extra auction units to sellers!
		if(trans.size() > 0) {
	        // A trade needs both sides. When only buyers or only sellers were chosen, the map is
	        // replaced by an empty one.
	        if(buyer && seller) {
                if(totalQtyMatched == 0)
                	log(2, "auction matched all units, no free disposal assignment");
                else if(totalQtyMatched < 0) {
                	log(2, "assigning extra (free disposal) units to sellers arbitrarily in "+trans.size()+" transactions");
	                Iterator matchIter = trans.values().iterator();
	                XorTransaction tr;
	                int dispose;
	                while(matchIter.hasNext()) {
	                  tr = (XorTransaction) matchIter.next();
	                  if(totalQtyMatched < 0)  //still excess seller units being distributed to other sellers for free disposal
	                    if(tr.sellerID == tr.bid.agent_id) { //seller
	                      // The unit count taken from this seller is the smaller of its
	                      // transaction quantity and the remaining excess.
	                      dispose = Math.min(tr.quantity.intValue(), -totalQtyMatched);
	                      tr.quantity = new Integer(tr.quantity.intValue()-dispose);
	                      totalQtyMatched += dispose; //keep assigning extra units to other sellers from other bids until there are no extra units left
	                      // Adds dispose back so that the log shows the quantity as it was before
	                      // the reduction.
	                      log(2, "seller agent "+tr.bid.agent_id+" quantity reduced from "+(tr.quantity.intValue()+dispose)+" to "+tr.quantity);
	                      if(tr.quantity.intValue() == 0) {
	                    	 // Removing through the values iterator also removes the entry from
	                    	 // the TreeMap, so fully disposed sellers do not appear in the result.
	                    	 matchIter.remove();
	                    	 log(2, "seller agent "+tr.bid.agent_id+", quantity == 0, transaction removed");
	                      }
	                    } else { //buyer
	                      //can't assign any part of extra seller units to buyers
	                      log(2, "agent "+tr.bid.agent_id+" is a buyer");
	                    }
	                }
	          	}
                else {
                	// A positive total, meaning more units bought than sold, ends the whole
                	// process.
                	log(1, "ERROR: totalQtyMatched == "+totalQtyMatched+", but should always be <= 0");
                    //error!
                	System.exit(-1);
                }
            } else { //just sellers or just buyers found in matches
            	log(2, "(buyer AND seller) not found, 0 transactions found!");
            	trans = new TreeMap(); //empty map of transactions
            }
        }
		ArrayList ret = new ArrayList();
		Iterator transIter = trans.values().iterator();
		while(transIter.hasNext())
			ret.add(transIter.next());
		log(2, ret.size() + " transactions found in dp table");
		log(2, "GetUnpricedTransactions(TimeStamp ts) exiting");
		return ret;

	}
	/**
	 * Each chosen point must have a parent bid here, because there is no null check as there is in
	 * the other methods. Points of the same bid collapse into one entry.
	 */
	public HashMap GetBidIDs() {
		HashMap ret = new HashMap();
		Iterator i = chosenPoints.iterator();
		while(i.hasNext()) {
  			XorPoint pt = (XorPoint) i.next();
			XorBid bid = pt.parent;
			ret.put(bid.bid_id,bid);
		}
		return ret;
	}
	/**
	 * An agent with several chosen bids keeps only the bid of the last point in chosenPoints.
	 */
	public HashMap GetAgentIDs() {
		HashMap ret = new HashMap();
		Iterator i = chosenPoints.iterator();
		while(i.hasNext()) {
  			XorPoint pt = (XorPoint) i.next();
			XorBid bid = pt.parent;
			ret.put(bid.agent_id,bid);
		}
		return ret;
	}
	
	  /**
	   * The report lists the chosen points with their full bid arrays, then the surplus, capacity
	   * and clearing flag, then the order book's transactions and quotes. Any exception is printed
	   * rather than passed to the caller.
	   */
	  public void PrintMCKPToFile(File f, int capacity, int maxPurchasedUnits, double margSurplus,XorStates xs,XorOrderBook xob) {
	    try {

	      FileWriter out = new FileWriter(f);
	      String s = "BIDS \n";
	      out.write(s);
	      s = "bidId bidString matchingPoint \n";
	      out.write(s);
	      HashMap agentIDsTransactions = new HashMap();
	      HashMap bidIDsTransactions = new HashMap();
	      HashMap priceTransactions = new HashMap();
	      XorPoint pt;
	      XorBid bid;
	      ListIterator i = chosenPoints.listIterator();
	      boolean buyer = false;
	      boolean seller = false;
	      while(i.hasNext()) {
	        pt = (XorPoint) i.next();
	        bid = pt.parent;
	        if(bid == null || bid.bid_id == null) s = "null null";
	        else {
	          s = bid.bid_id + " ";
	          for(int j = 0; j < bid.bidArray.length; j++)
	            s += "(" + bid.bidArray[j].quantity + "@" + bid.bidArray[j].payment + ")";
	          s += " ";
	        }
	        s += " (" + pt.quantity;
	        s += " " + pt.payment.doubleValue() + ")";
	        s += "\n";
	        out.write(s);
            if(pt.quantity < 0)
              seller = true;
            if(pt.quantity > 0)
              buyer = true;
	      }
	      s = "\n\nSURPLUS= " + GetSurplus(margSurplus);
	      s += "\n";
	      out.write(s);
	      // Reports 0 when XorStates has no maximum-utility state.
	      s = "maxSurplusQty= " + (xs.maxUtilState!=null?xs.maxUtilState.GetSurplusQty() : 0);
	      s += "\n";
	      out.write(s);
	      s = "maxPurchasedUnits= " + maxPurchasedUnits;
	      s += "\n";
	      out.write(s);
	      s = "\n\nCAPACITY= " + capacity;
	      s += "\n";
	      out.write(s);
	      // Reports YES only if the chosen points include at least one buy and at least one sell,
	      // the same test GetUnpricedTransactions uses.
	      s = "\n\nCLEARS?= " + (buyer && seller?"YES":"NO");
	      s += "\n";
	      out.write(s);
	      s = "\n\nTRANSACTIONS\n";
	      out.write(s);
	      // These transactions come from the order book's own Vickrey clearing, not from this
	      // state's chosenPoints.
	      Vector v = xob.BBVickreyPriceClearNoBidsRemoval(new TimeStamp(), "none");
	      Iterator transIter = v.iterator();
	      while(transIter.hasNext()) {
	    	XorTransaction tr = (XorTransaction) transIter.next();
	        s = " buyer=" + tr.buyerID + " seller=" + tr.sellerID + " q=" + tr.quantity + " p=" + tr.price.doubleValue() + "\n";
	        out.write(s);
	      }
	      Hashtable quotePoints = xs.GetNonDivQuote(1);
	      // Uses only the first entry returned by the Hashtable iterator, so the quote needs at
	      // least one entry.
	      Map.Entry me = (Map.Entry) quotePoints.entrySet().iterator().next();
	      s = "\n\nBID QUOTE (1 unit)= " + ((QuotePoint) me.getValue()).bidprice + "\n";
	      out.write(s);
	      s = "ASK QUOTE (1 unit)= " + ((QuotePoint) me.getValue()).askprice + "\n";
	      out.write(s);
	      // Puts each point tag on its own tab-indented line and adds a space between adjacent
	      // tags to make the file readable.
	      s = "ENTIRE QUOTE STRING= " + xs.GetNonDivQuoteString().replaceAll("<point>","\n\t<point>").replaceAll("><","> <") + "\n";
	      out.write(s);
	      s = "\n\nNON-ANONYMOUS QUOTES";
	      out.write(s);
	      Hashtable quotes = xob.getAgentQuoteStrings((float) 0);
	      Iterator quoteIter = quotes.entrySet().iterator();

	      while(quoteIter.hasNext()) {
	    	me = (Map.Entry) quoteIter.next();
	        s = "\n\nNON-ANONYMOUS QUOTES FOR AGENTID " + ((Integer) me.getKey()) + "\n";
	        out.write(s);
	        s = ((String) me.getValue()).replaceAll("<point>","\n\t<point>").replaceAll("><","> <") + "\n";
	        out.write(s);
	      }
	      out.close();
	    } catch(Exception e) {
	      e.printStackTrace();
	    }
	  }
}
