/*
 * Lets a trading agent learn a game's parameters and auctions from the server, bid on
 * resource-per-slot auctions, track the prices and holdings it has and commit tasks to slots.
 * readParams must succeed first, because it fills the game sizes and allocates every per-type,
 * per-slot array that the other methods index. After that, doBidding reads askPrice, which
 * updateQuotes refreshes from the server. During the initial phase both methods also share
 * m_activeBuyBids: one adds buy units and the other prunes them. updateHolding and commitTask
 * adjust the same holding table in opposite directions.
 */
package ab3d.games.mkids;

import ab3d.agent.Agent;
import ab3d.auction.Bid;
import ab3d.auction.PQBid;
import ab3d.auction.PQTransaction;
import ab3d.auction.Price;
import ab3d.auction.Quote;
import ab3d.comm.TACProtocol;
import ab3d.util.InvalidXMLException;

import java.io.CharArrayReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public abstract class mkidsAgent extends Agent implements Runnable {

	public mkidsAgent(){}

	public abstract void stop();

	/**
	 * Sentinel stored as ask or bid price when a quote carries no price, so no buy bid can beat it
	 * in doBidding.
	 */
	public static final int INF_PRICE = 99999;

	/**
	 * Maps [type][slot] to the server's auction id and is filled in readParams. Index 0 of both
	 * dimensions is never assigned.
	 */
	protected int[][] aucID;
	/**
	 * Inverse of aucID: the entry at an auction id holds that auction's type and slot, which
	 * updateHolding uses to place transactions.
	 */
	protected Vector aucInfo;
	protected mkidsGameParams gameParams;
	protected long localStartTime;

	/**
	 * All three tables are indexed [type][slot] from 1, sized numResources+1 by numSlots+1.
	 */
	protected int[][] holding;
	protected int[][] bidPrice;
	protected int[][] askPrice;

	// game parameters
	protected int numStaticTasks;
	protected int numDynamicTasks;
	protected int numResources;
	protected int numSlots;
	protected int phaseOneEndTime;
	protected int msPerSlot;
	protected int gameLen;
	protected int numAgents;
	protected int resourcesCap;

	/**
	 * Every Bid returned by submitBid, in submission order, with its auction_id set.
	 */
	protected Vector m_sentBids = new Vector();
	protected Vector[][]   m_activeBuyBids;   // active buy bids (type/slot), one price entry per unit
	
	// times of the last and next quote posted by the server
	protected long lastQuoteTime;
	protected long nextQuoteTime;

	//
	// Utility functions
	//=============================================================

	// make a request to the server for the game parameters
	public boolean readParams() {
		Vector aData = new Vector();
		// Auction IDs are fetched before anything else, so a failure here returns false with no
		// state changed.
		List tupleList = getGameAuctionIDs();
		if (tupleList == null) {return false;};

		String param = send("<getGameCreationParam></getGameCreationParam>");


		try {
			if(builder == null) {
				builder = new SAXBuilder();
			}
			Document doc = builder.build(new CharArrayReader(param.toCharArray()));
			Element root = doc.getRootElement();
			if( root != null ) {
				// A zero commandStatus means the server's values are used; any other status falls
				// back to the mkidsConstant defaults.
				if(Integer.parseInt(root.getChildTextTrim("commandStatus")) == 0){
					numStaticTasks = Integer.parseInt(root.getChildTextTrim("numStaticTasks"));
					numDynamicTasks = Integer.parseInt(root.getChildTextTrim("numDynamicTasks"));
					numResources = Integer.parseInt(root.getChildTextTrim("numResources"));
					numSlots = Integer.parseInt(root.getChildTextTrim("numSlots"));
					phaseOneEndTime = Integer.parseInt(root.getChildTextTrim("phaseOneEndTime"));
					msPerSlot = Integer.parseInt(root.getChildTextTrim("msPerSlot"));
					gameLen = Integer.parseInt(root.getChildTextTrim("gameLen"));
					numAgents = Integer.parseInt(root.getChildTextTrim("totalAgents")) - 1; // rm The server, not agent.
					resourcesCap = Integer.parseInt(root.getChildTextTrim("resourcesCap"));
				}else{
					// use default params
					numStaticTasks = mkidsConstant.numStaticTasks;
					numDynamicTasks = mkidsConstant.numDynamicTasks;
					numResources = mkidsConstant.numResources;
					numSlots = mkidsConstant.numSlots;
					phaseOneEndTime = mkidsConstant.phaseOneEndTime;
					msPerSlot = mkidsConstant.msPerSlot;
					gameLen = mkidsConstant.gameLen;
					numAgents = mkidsConstant.totalAgents - 1;
					resourcesCap = mkidsConstant.resourcesCap;

				}	
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(param);
			commandStatus = _ROOT_ERROR;
			return false;
		}

		log.log(2, "mkidsAgent::readParams: numStaticTasks:" + numStaticTasks);
		log.log(2, "mkidsAgent::readParams: numDynamicTasks:" + numDynamicTasks);
		log.log(2, "mkidsAgent::readParams: numResources:" + numResources);
		log.log(2, "mkidsAgent::readParams: numSlots:" + numSlots);
		log.log(2, "mkidsAgent::readParams: phaseOneEndTime:" + phaseOneEndTime);
		log.log(2, "mkidsAgent::readParams: msPerSlot:" + msPerSlot);
		log.log(2, "mkidsAgent::readParams: gameLen:" + gameLen);
		log.log(2, "mkidsAgent::readParams: numAgents:" + numAgents);

		// The arrays are sized from the values just read, so they must come after the parameter
		// block and before any tuple is stored.
		holding = new int[numResources+1][numSlots+1];
		bidPrice = new int[numResources+1][numSlots+1];
		askPrice = new int[numResources+1][numSlots+1];

		m_activeBuyBids  = new Vector[numResources+1][numSlots+1];

		for (int i=0; i<=numResources;i++) {
			for (int j=0;j<=numSlots;j++) {
				m_activeBuyBids[i][j]  = new Vector();
				holding[i][j] = 0;
			}
		}

		mkidsAuctionTuple at;
		Element e;
		for (Iterator it = tupleList.iterator(); it.hasNext();) {
			e = (Element)it.next();
			try {
				at = new mkidsAuctionTuple(e);
			} catch (InvalidXMLException _e) {
				this.deb("invalid message");
				commandStatus = _BAD_MESSAGE;
				return false;
			}
			aData.add(at);
			if (log.shouldLog(1)) {
				// An out-of-range type is only logged at level 1; nothing here rejects it.
				if (at.type.intValue()>numResources) {
					log.log(1, "mkidsAgent::readParams: invalid resource type (type/slot/id): (" +
					        at.type + "/" + at.slot + "/" + at.id + ")");
				}
			}
		}

		aucID = new int[numResources+1][numSlots+1];
		aucInfo = new Vector();
		// Padding the vector to size+1 lets set(id) work for ids up to the number of auctions.
		// Slots without an auction stay null.
		aucInfo.setSize(aData.size()+1);

		for(int i=0;i<aData.size();i++){
			at = (mkidsAuctionTuple) aData.get(i);
			aucID[at.type.intValue()][at.slot.intValue()]=at.id.intValue();
			mkidsAucInfo ainfo=new mkidsAucInfo(at.type,at.slot);
			aucInfo.set(at.id.intValue(),ainfo);
		}

		if (log.shouldLog(2)) {
			for (int i = 1; i <= numResources; i++) {
				for (int j = 1; j <= numSlots; j++) {
					log.log(2, "mkidsAgent::readParams: auction ID (type/slot/id): " +
					        i + "/" + j + "/" +aucID[i][j]);
				}
			}
		}

		// Game parameters are fetched last; if they fail, the method returns false even though the
		// auction tables are already filled.
		if ((gameParams = getMKIDSGameParams(gameID)) == null) {return false;}

		if (log.shouldLog(2)) {
			for (int i=1; i<= numStaticTasks;i++) {
				mkidsTaskPrefTuple tp = gameParams.getTask(i);
				log.log(2, "mkidsAgent::readParams: task pref (id/value/deadline/r1/r2/r3/r4/task_dep): " +
				        tp.getTaskID() + "/" + tp.getValue() + "/" + tp.getDeadline() + "/" +
				        tp.getRequiredResources(1) + "/" + tp.getRequiredResources(2) + 
				        "/" + tp.getRequiredResources(3) + "/" + tp.getRequiredResources(4) + "/" + tp.getRequiredTask());
			}
		}

		return true;
	}



	// Get the MKIDS game parameters given the game id
	public mkidsGameParams getMKIDSGameParams(Integer gID){

		mkidsGameParams gameParams = null;
		Element root = new Element("getGameParams");
		root.addContent(new Element("gameID").setText(gID.toString()));

		if ((root = send(root)) == null) {
			return null;
		}

		try {
			gameParams = new mkidsGameParams(root, log);
		} catch (InvalidXMLException e) {
			commandStatus = _BAD_MESSAGE;
			return null;
		}
		return gameParams;
	}

	// doBidding
	// submits bids and returns
	// 2D array (type/slot) of Hashmap, key being price and value being quantity; a negative quantity is a sell bid
	// currentPeriod = -1 means the initial bidding phase
	public void doBidding(HashMap bid[][], int currentPeriod) {
		for (int i=1;i<bid.length;i++) {
			// Slots at or before the current period are skipped. With currentPeriod -1 or 0
			// bidding starts at slot 1, and with currentPeriod 2 it starts at slot 3.
			for (int j=Math.max(1,currentPeriod+1);j<bid[i].length;j++) {
				PQBid pq_bid = new PQBid();
				Set st = bid[i][j].entrySet();
                boolean haveBid = false;
				for (Iterator it = st.iterator(); it.hasNext();) {	
					Map.Entry me = (Map.Entry) it.next();
					Integer p = (Integer) me.getKey();
					Integer q = (Integer) me.getValue();
					// Buy points must beat the current ask, while sell points always pass. With
					// ask 50 and the map {60:2, 40:1, 70:-1}, the points 60×2 and 70×-1 are added
					// and 40 is dropped.
					if ((q.intValue()>0 && p.intValue()>askPrice[i][j])||(q.intValue()<0)) {
						haveBid = true;
						pq_bid.addPoint(q.intValue(),new Price(p.intValue()));
						// Only initial-phase buys are recorded: a quantity of 2 at price 60 adds
						// two entries of 60.
						if (q.intValue()>0 && currentPeriod==-1) {
							// track buy bids placed during the initial phase, one entry per unit
							for (int k=1;k<=q.intValue();k++) {
								m_activeBuyBids[i][j].add(p);
							}
						}
					}
				}
				// One PQBid per auction carries all accepted points, and an auction with no
				// accepted point gets no submission.
				if (haveBid) {
					if (log.shouldLog(3)) {
						log.log(3, "mkidsAgent::doBidding: type/slot/bidStr: "+i+"/"+j+"/"+pq_bid.activeBidString());
					}
					Bid b = submitBid(pq_bid,new Integer(aucID[i][j]));
					b.auction_id = aucID[i][j];
					m_sentBids.add(b);
				}
			}
		}
	}

	// get the dynamic events that the server posts
	// return an element 
	public Element getDynamicTasks() {

		Element root = new Element("getEvents");
		if ((root = send(root))==null) {return null;};
		return root;
	}

	// update the holding with transaction information
	protected void updateHolding(Vector nt) {
		// A null vector leaves holdings unchanged.
		if (nt==null) {return;}
		for (int i=0;i<nt.size();i++) {
			PQTransaction pqt = (PQTransaction) nt.get(i);
			mkidsAucInfo aucinfo = (mkidsAucInfo) aucInfo.get(pqt.auctionID);
			int type = aucinfo.getType();
			int slot = aucinfo.getSlot();
			int quantity = pqt.quantity;
			// The transaction quantity is added exactly as given to the type and slot of its
			// auction.
			holding[type][slot]+=quantity;
			log.log(2, "mkidsAgent::updateHolding: transacted (type/slot/qty)"+type+"/"+slot+"/"+quantity);
		}
	}

	// given the task ID, and the slot that the task is committed to,
	// send the commit to the server and mark the task as committed;
	// if update is set, the required resources are taken from the holding
	public void commitTask(int id, int slot, boolean update) {
		StringBuffer item = new StringBuffer();
		item.append("<addCommitInfo><task>");
		item.append(id);
		item.append("</task><slot>");
		item.append(slot);
		item.append("</slot></addCommitInfo>");

		String ret;
		// A task whose commit is not sent stays uncommitted.
		if ((ret = send(item.toString())) == null) {
			log.log(1, "mkidsAgent::commitTask: ERROR: failed commiting task " + id);
			return;
		} else {
			log.log(2, "mkidsAgent::commitTask: task " + id + " is commited to slot " + slot + ": " + item.toString());
		}
		// The task is marked committed only after the server reply arrives, so a failed send
		// leaves its state untouched.
		mkidsTaskPrefTuple task = gameParams.getTask(id);
		task.setCommited(true);
		task.setCommitedSlot(slot);

		// With update set, each resource type's required units are subtracted from the committed
		// slot's holding.
		if (update) {
			for (int r=1;r<=numResources;r++) {
				holding[r][slot]-=task.getRequiredResources(r);
			}
		}
		
	}

	// update ask price based on quote
	protected void updateQuotes(int currentSlot) {

        int i,j;
		for (i=1;i<=numResources;i++) {
			for (j=Math.max(1,currentSlot+1);j<=numSlots;j++) {
				int id = aucID[i][j];
				Quote q = getQuote(null,new Integer(id));
				// A quote is used only if it is non-null and commandStatus is zero; otherwise both
				// prices for that auction keep their previous values.
				if (q!=null && commandStatus == 0) {
					if (q.lastAskPrice==null) {
						askPrice[i][j] = INF_PRICE;
					} else {
						askPrice[i][j] = q.lastAskPrice.intValue();
					}
					if (q.lastBidPrice==null) {
						bidPrice[i][j] = INF_PRICE;
					} else {
						bidPrice[i][j] = q.lastBidPrice.intValue();
					}
					
					// Since the ask and bid price can initially be -1. 
					if( askPrice[i][j] < 0) askPrice[i][j] = 0;
					if( bidPrice[i][j] < 0) bidPrice[i][j] = 0;


					if (q.as.intValue()==TACProtocol.AS_AUCTION_CLOSED) {
						log.log(2, "mkidsAgent::updateQuotes: auction "+id+" closed");
					}

					// only have to update quote time during bidding phase
					if (currentSlot==-1) {
						// Over all auctions, lastQuoteTime keeps the latest reported time and
						// nextQuoteTime the earliest.
						if (q.lastQuoteTime!=null && lastQuoteTime<q.lastQuoteTime.longValue()) {
							lastQuoteTime=q.lastQuoteTime.longValue();
						}
						if (q.nextQuoteTime!=null && nextQuoteTime>q.nextQuoteTime.longValue()) {
							nextQuoteTime=q.nextQuoteTime.longValue();
						}
					}

				} else {
					log.log(1, "mkidsAgent::updateQuotes, ERROR: couldn't get quote");
				}
			}
		}

		// drop active buy bids priced below the current ask price
		if (currentSlot==-1) {
			for (i=1;i<=numResources;i++) {
				for (j=1;j<=numSlots;j++) {
					// Recorded buy units below the refreshed ask are removed. If the ask rises to
					// 65, both entries of 60 from the earlier example are dropped.
					for (Iterator it = m_activeBuyBids[i][j].iterator();it.hasNext();) {
						Integer p = (Integer) it.next();
						if (p.intValue()<askPrice[i][j]) {
							it.remove();
						}
					}
				}
			}
		}
	}

	// -1 during the initial bidding phase, 0 during the first slot after it, then the slot number
	protected long getCurrentSlot() {

		// With both phaseOneEndTime and msPerSlot at 120000, an elapsed time of 100000 gives -1
		// and 200000 gives 0. An elapsed time of 300000 gives (300000-120000)/120000 = 1. Slot 0
		// lasts until 240000 inclusive.
		long elapsedTime = now().longValue() - startTime.longValue();
		long currentSlot;
		if( elapsedTime > phaseOneEndTime + msPerSlot ){
			currentSlot = (elapsedTime - phaseOneEndTime) / msPerSlot;
		} else if ( elapsedTime > phaseOneEndTime ){
			currentSlot = 0;
		} else {
			currentSlot = -1L;
		}
		return currentSlot;
	}

	public abstract void run();
}
