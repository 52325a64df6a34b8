/*
 * Runs one seller for one game. It waits for a game, maps every auction to a type and slot, reads
 * the resource cap from the game creation parameters, waits for the start time and then offers the
 * cap in every auction at price zero. run fixes the order: readParams must fill numTypes,
 * numSlots, aucID and resourceCap before submitBids reads them.
 */
package ab3d.games.mkids;

import ab3d.agent.Agent;
import ab3d.auction.PQBid;
import ab3d.auction.Price;
import ab3d.util.InvalidXMLException;
import ab3d.util.MySystem;

import java.io.CharArrayReader;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class mkidsSellerAgent extends Agent implements Runnable {
	private int aucID[][];
	private int numTypes;
	private int[] numSlots;
	private int resourceCap;
/*
 * 	Behavior: calculate number of types, slots available
 * 	put in aucID
 * 	place sell bids for all stockpiles between resourceCap and 0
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
		// Types and slots are used from 1, so index 0 stays empty, and every row gets
		// numSlots[1]+1 entries. For example, two types with three slots each give numTypes 2,
		// numSlots {0,3,3} and a 3 by 4 aucID.
		aucID = new int[numTypes+1][numSlots[1]+1];
		for (int i=0;i<aData.size(); ++i) {
      at = (mkidsAuctionTuple)aData.get(i);
			aucID[at.type.intValue()][at.slot.intValue()] = at.id;
    }
    // get game creation parameters

    String param = send("<getGameCreationParam></getGameCreationParam>");

    try {
      if (builder == null) builder = new SAXBuilder();
      Document doc = builder.build(new CharArrayReader(param.toCharArray()));
      Element root = doc.getRootElement();
      if (root != null) {
        int cs;
        cs = Integer.parseInt(root.getChildTextTrim("commandStatus"));
        // Only a zero commandStatus reads resourcesCap. A nonzero status falls back to
        // mkidsConstant.resourcesCap, and a reply without that element leaves resourceCap at its
        // previous value.
        if (cs == 0) {
          List list = root.getChildren();
          Iterator it = list.iterator();
          Element elem;
          while (it.hasNext()) {
            elem = (Element)it.next();
            if (elem.getName().equals("resourcesCap"))
              resourceCap = Integer.parseInt(elem.getTextTrim());
          }
        } else
          resourceCap = mkidsConstant.resourcesCap; // default resource cap
      }
   } catch (Exception e) {
     // An unparseable reply or a non-numeric value lands here. The raw reply is printed and
     // _ROOT_ERROR is set, but the agent goes on.
     e.printStackTrace();
     System.out.println(param);
     commandStatus = _ROOT_ERROR;
   }



	
		this.log.log(2,"mkidsSellerAgent::readParam: numTypes = "+ numTypes);
		log.log(2,"mkidsSellerAgent::readParam: numSlots = "+ numSlots);
		log.log(2,"mkidsSellerAgent::readParam: resourceCap = "+ resourceCap);
	}
	
	
  public void run() {
		this.log_loc = "ba";
		this.log.log(2,"mkidsSellerAgent::run: starting");
		// Polls for a game, pausing with MySystem.sleep(2) after each failed attempt.
		while(!nextGame()) {
			this.log.log(2,"mkidsSellerAgent::run: Can't get nextGame...");
			MySystem.sleep(2);
    }
    // A missing or -1 game ID ends the agent before any parameters are read or bids sent.
    if(gameID == null || gameID.intValue() == -1) {
			this.log.log(2,"mkidsSellerAgent::run: bad game ID value "+ gameID);
			return;
    }
		readParams();
		this.log.log(2,"mkidsSellerAgent::run: waiting for game to begin: " + getStartTime().longValue());
		// Waits on the game start time before any bid is placed.
		sleep(getStartTime().longValue());
		this.submitBids();
		this.log.log(2,"mkidsSellerAgent::run: exiting");
		return;
	}

	/*
	 * Submit sell bids for all stockpiles between 0 and resourceCap
	 */
	public void submitBids() {
		PQBid b;
		int[] numResource = new int[numTypes+1];
		for (int i =1; i<=numTypes; ++i)
			numResource[i] = resourceCap;

		for (int i=1; i<= numTypes; ++i) {
			for (int j=1; j<=numSlots[i]; ++j) {
				b=new PQBid();
				// The quantity is negated for a sell offer. With resourceCap 40, each auction gets
				// the single point (-40, 0.0).
				b.addPoint((-1*numResource[i]),new Price(0.0F));
				this.log.log(2,"Sell bid is placed for type "+ i+ ", slot "+j +": "+b.getBidString());
				b = (PQBid)submitBid(b,new Integer(aucID[i][j]));
			}
		}
	}		
}
