/*
 * Seller agent that waits for a game and maps each auction to its type and slot. It then waits for
 * the start time and offers a fixed 40 units at price 10 in every auction. No creation parameters
 * are requested, so readParams only builds numTypes, numSlots and aucID for submitBids, and run
 * must call it first.
 */
package ab3d.games.mkids;

import ab3d.agent.Agent;
import ab3d.auction.PQBid;
import ab3d.auction.Price;
import ab3d.util.InvalidXMLException;
import ab3d.util.MySystem;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;

public class mkidsSellerAgent40 extends Agent implements Runnable {
	private int aucID[][];
	private int numTypes;
	private int[] numSlots;
/*
 * 	Behavior: calculate number of types, slots available
 * 	put in aucID
 * 	place sell bids for all stockpiles between 40 and 0
 */
	public void stop() {
	}
	/**
	 * numTypes becomes the largest type number seen. A malformed tuple sets _BAD_MESSAGE and
	 * returns before any array is built.
	 */
	public void readParams() {
		Vector aData = new Vector();
		List tupleList = this.getGameAuctionIDs();
		mkidsAuctionTuple at=null;
		numTypes = 0;
		Iterator tupleIt = tupleList.iterator();
		while(tupleIt.hasNext()) {
			Element e = (Element)tupleIt.next();
			try {
				at = new mkidsAuctionTuple(e);
	    }catch(InvalidXMLException ex) {
				deb("invalid message");
	    	commandStatus = _BAD_MESSAGE;
	    	return;
	    }
	    aData.add(at);
			if (at.type.intValue() > numTypes)
				numTypes = at.type.intValue();
		}
		// for each type, find number of slots
		numSlots = new int[numTypes+1];
	  for(int i=0;i<aData.size();++i) {
			at = (mkidsAuctionTuple)aData.get(i);
			numSlots[at.type.intValue()] += 1;
		}
		// Types and slots are used from 1, so index 0 stays empty, and every row has numSlots[1]+1
		// entries. For example, two types of three slots give a 3 by 4 aucID.
		aucID = new int[numTypes+1][numSlots[1]+1];
		for (int i=0;i<aData.size(); ++i) {
      at = (mkidsAuctionTuple)aData.get(i);
			aucID[at.type.intValue()][at.slot.intValue()] = at.id;
    }
	}
	
	
  public void run() {
		this.log_loc = "ba";
		this.log.log(2,"mkidsSellerAgent40::run: starting");
		while(!nextGame()) {
			this.log.log(2,"mkidsSellerAgent40::run: Can't get nextGame...");
			MySystem.sleep(2);
    }
    // A missing or -1 game ID ends the agent before any auctions are read or bids sent.
    if(gameID == null || gameID.intValue() == -1) {
			this.log.log(2,"mkidsSellerAgent40::run: bad game ID value "+ gameID);
			return;
    }
		readParams();
		this.log.log(2,"mkidsSellerAgent40::run: waiting for game to begin: " + getStartTime().longValue());
		// Waits on the game start time before any bid is placed.
		sleep(getStartTime().longValue());
		this.submitBids();
		this.log.log(2,"mkidsSellerAgent40::run: exiting");
		return;
	}

	/*
	 * Submit sell bids for all stockpiles between 0 and 40
	 */
	public void submitBids() {
		PQBid b;
		int[] numResource = new int[numTypes+1];
		for (int i =1; i<=numTypes; ++i)
			numResource[i] = 40;

		for (int i=1; i<= numTypes; ++i) {
			for (int j=1; j<=numSlots[i]; ++j) {
				b=new PQBid();
				// Each type and slot gets one point, quantity -40 at price 10.0, with the quantity
				// negated for a sell offer.
				b.addPoint((-1*numResource[i]),new Price(10.0F));
				this.log.log(2,"Sell bid is placed for type "+ i+ ", slot "+j +": "+b.getBidString());
				b = (PQBid)submitBid(b,new Integer(aucID[i][j]));
			}
		}
	}		
}
