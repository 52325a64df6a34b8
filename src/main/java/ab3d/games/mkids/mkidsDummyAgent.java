package ab3d.games.mkids;

import ab3d.auction.Bid;
import ab3d.comm.TACProtocol;
import ab3d.util.InvalidXMLException;
import ab3d.util.Log;
import ab3d.util.MySystem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/** Simple and dummy (just for testing) mkids agent.
 */
public class mkidsDummyAgent extends mkidsAgent implements Runnable {

	protected mkidsTaskTree taskTree;  // compiled task tree structure
	protected int [][]m_HQW;

	public void stop() { }

	public mkidsDummyAgent() {
		super();
	}

	/**
	 * Polls until a game is assigned, sets up logging, waits for the start time, then runs one
	 * plan-and-bid pass per iteration until gameEndTime.
	 */
	public void run() { 

		while (! nextGame()) {
			MySystem.sleep(2);
		}
		// A null or -1 game id means there is no game to play, so the agent returns before
		// creating its game log.
		if (gameID == null || gameID.intValue() == -1) return;
		updateServerLag();  // get server lag

		try {
			log = new Log(3, "../logs", "mkidsDummyAgent_" + gameID + "_" + agentName + ".log", true);
			log.setEcho(false);
		} catch (IOException e) { e.printStackTrace(); }

		while (! readParams()) sleepFor(4000);

		taskTree = new mkidsTaskTree(gameParams);
		m_HQW = new int[numResources+1][numSlots+1];

		// Wait until the initial last transaction id is available, retrying on failure.
		while ((lastTransID = getInitialLastTransID()) == null || commandStatus != 0) {
			if (log.shouldLog(2)) log.log (2, "mkidsDummyAgent::run: Can't get initial last trans id, retrying....");
			sleepFor(1000);
		}
		
		if (log.shouldLog(2)) log.log (2, "mkidsDummyAgent::run: waiting for game to begin: " + getStartTime().longValue());
		sleep(getStartTime().longValue());

		// time at which phase two begins
		long time1 = getStartTime().longValue() + phaseOneEndTime;

		// time at which the game ends
		long gameEndTime = getStartTime().longValue() + gameLen;

		if (log.shouldLog(2)) log.log (2, "mkidsDummyAgent::run: Beginning main agent loop");
		boolean bPhaseTwo = false;

		// Main loop
		while (now().longValue() <= gameEndTime) {

			// The switch to phase two happens once, on the first pass after start +
			// phaseOneEndTime.
			if (!bPhaseTwo && now().longValue() > time1)  {
				bPhaseTwo = true;
				if (log.shouldLog(2)) log.log (2, "mkidsDummyAgent::run: Beginning phase two: " + now().longValue());
			}

			long currentSlot = getCurrentSlot();  // -1 means phase one bidding
			if (bPhaseTwo) {
				try {
					// On corrupt task XML the error is logged and the pass continues with the
					// tasks already known.
					gameParams.updateDynamicTasks(getDynamicTasks());  // add newly arrived dynamic tasks
					taskTree.update();
				} catch (InvalidXMLException e) {
					if (log.shouldLog(1)) {
						log.log(1, "mkidsDummyAgent::run: Corrupted dynamic task XML.");
					}
					e.printStackTrace();
				}	
			}
			long cycle = 0;
			// Timing constraints for phase 1 auction slot 0
			if (currentSlot == -1) {
				double elapsedTime = now().toDouble() - getStartTime().toDouble();
				// Cycles are 20 s long and rounded, not truncated: 25000 ms elapsed gives 1 +
				// round(1.25) = cycle 2, and timeIntoCycle = 25000 - 20000 = 5000.
				cycle = 1 + Math.round(elapsedTime / 20000.0);
				long timeIntoCycle = Math.round(elapsedTime) - (cycle-1) * 20000;
				log.log(2, "mkidsDummyAgent::run: phase 1 bidding - start of cycle " + cycle);
				long sleepTime = 2500;
				// The first cycle waits until 10 s into it before bidding. Later cycles wait until
				// 2.5 s in.
				if (cycle == 1) {
					sleepTime = 10000;
				}
				// Sleeps only for the rest of that delay. Past it, the pass bids at once.
				if (timeIntoCycle <= sleepTime) {
					try {
						log.log(2, "mkidsDummyAgent::run: phase 1 bidding - sleep for " + (sleepTime-timeIntoCycle));
						Thread.sleep(sleepTime - timeIntoCycle);
					}
					catch (InterruptedException e) { }
				}
			}
			
			// update quotes
			updateQuotes((int)currentSlot);
			if (log.shouldLog(2)) {
				log.log(2, "mkidsDummyAgent::run: lastQuoteTime: " + lastQuoteTime);
				log.log(2, "mkidsDummyAgent::run: nextQuoteTime: " + nextQuoteTime);
				for (int i=1; i<=numResources; ++i) {
					for (int j=1; j<=numSlots; ++j) {
						log.log(2, "mkidsDummyAgent::run: price (type/slot/price): " + i + "/" + j + "/" + askPrice[i][j]);
					}
				}
			}

			// calculate the value for each task
			if (log.shouldLog (2)) log.log (2, "mkidsDummyAgent::run: Calculate the value for each task");
			// Returns -1 when there are no tasks, giving a zero-length array and skipping every
			// loop below. Index 0 is never used.
			int maxTaskID = gameParams.getMaxTaskID();  //get max task number
			long []taskValue = new long[maxTaskID+1];                //task value from taskTree
			for (int i=1; i<=maxTaskID; ++i) {
				if (gameParams.hasTask(i)) {
					taskValue[i] = taskTree.getTotalValue(i, true, askPrice, holding, (int)currentSlot);
				}
				else {
					// -1 marks an id with no task. generateTaskPlan skips any entry whose value is
					// -1.
					taskValue[i] = -1;
				}
			}

			// order the tasks by value
			int []taskOrder = getTaskOrder(taskValue);
			// Reverse lookup of each task's rank, used only for the log line.
			for (int i=1; i<=maxTaskID; ++i) {
				int o = -1;
				for (int j=1; j<=maxTaskID; ++j) {
					if (i==taskOrder[j]) {
						o = j;
					}
				}
				if (log.shouldLog (2)) log.log (2, "mkidsDummyAgent::run: task: " + i + ", value: " + taskValue[i] + ", order: " + o);
			}
			
			// refresh holding
			if (bPhaseTwo) {
				if (log.shouldLog(2)) log.log (2, "mkidsDummyAgent::run: Getting new transactions");
				// Holdings are read before planning only in phase two, so phase-one plans use the
				// holding array as it already stands.
				updateHolding(getNewTransactions());
				if (log.shouldLog(2)) {
					for (int i=1; i<=numResources; ++i) {
						for (int j=1; j<=numSlots; ++j) {
							log.log(2, "mkidsDummyAgent::run: holding (type/slot/qty): " + i + "/" + j + "/" + holding[i][j]);
						}
					}
				}
			}

			// generate task plan
			int []taskPlan = generateTaskPlan(taskOrder, taskValue, (int)currentSlot);  // planned slot per task id (-1 = not planned)
			if (log.shouldLog(2)) {
				for (int i=1; i<=maxTaskID; ++i) {
					if (gameParams.hasTask(i)) {
						log.log(2, "mkidsDummyAgent::run: Plan for task: " + i + " - slot " + taskPlan[i]);
					}
				}
			}

			// refresh holding to make sure we have it right
			updateHolding(getNewTransactions());  

			boolean [][]bidRefresh = new boolean[numResources+1][numSlots+1];
			// fill in the full bid refresh array
			for (int i=1; i<=numResources; ++i) {
				for (int j=1; j<=numSlots; ++j) {
					bidRefresh[i][j] = false;
				}
			}
		
			// "commit" to any task that is planned for the next slot
			for (int i=1; i<=maxTaskID; ++i) {
				// Only phase-two tasks planned for exactly the next slot are committed in this
				// pass.
				if (bPhaseTwo && gameParams.hasTask(i) && taskPlan[i]==currentSlot+1) {
					boolean ok = true;
					mkidsTaskPrefTuple tp = gameParams.getTask(i);
					// A child may commit only if its parent is committed and the parent's slot is
					// below the child's.
					if (tp.getRequiredTask() > 0) {   // does the task have a parent?
						mkidsTaskPrefTuple ptp = gameParams.getTask(tp.getRequiredTask());  //get parent task
						if (!ptp.isCommited()) {
							ok = false;
							if (log.shouldLog(2)) log.log (2, "mkidsDummyAgent::run: Cannot commit task " + i + " at deadline (slot" + taskPlan[i] + "). Parent task " + ptp.getTaskID() + " is not commited first.");
						}
						else if (ptp.getCommitedSlot() >= taskPlan[i]) {         // parent must be committed to an earlier slot
							ok = false;
							if (log.shouldLog(2)) log.log (2, "mkidsDummyAgent::run: Cannot commit task " + i + " at deadline (slot" + taskPlan[i] + "). Parent task " + ptp.getTaskID() + " must be commited before the proposed slot (parent is commited at slot" + ptp.getCommitedSlot() + ").");
						}
					}
					// No early exit, so every short resource gets logged.
					for (int j=1; j<=numResources; ++j) {
						if (holding[j][taskPlan[i]] < tp.getRequiredResources(j)) {
							ok = false;
							if (log.shouldLog(2)) log.log (2, "mkidsDummyAgent::run: Cannot commit task " + i + " at deadline (slot" + taskPlan[i] + "). Resource " + j + " required: " + tp.getRequiredResources(j) + ", have: " + holding[j][taskPlan[i]]);
						}
					}
					if (ok) {
						commitTask(i,taskPlan[i], true);
						for (int j=1; j<=numResources; ++j) {   // if we committed at this slot, we need to refresh all resources
							bidRefresh[j][taskPlan[i]] = true;
						}
					}
				}
			}

			// generate bid
			if (log.shouldLog(2)) log.log (2, "mkidsDummyAgent::run: Generating bids");
			HashMap[][] bid = generateBid(taskPlan, currentSlot);  //bid array of (type,slot) for bid

			// Random dumb bid - shows that sometimes the number of bids must be small! :-)
			int qty = Math.max(1,(numStaticTasks + numDynamicTasks)/10);
			for (int i=1; i<=numResources; ++i) {
				for (int j=1; j<=numSlots; ++j) {
					if (currentSlot == -1) {
						if (askPrice[i][j] < 10) {
							// Replaces any quantity generateBid already placed at price 10 for
							// this pair.
							bid[i][j].put(new Integer(10),new Integer(qty));
						}
					}
					else if (bidRefresh[i][j] && bid[i][j].size()==0) {
						// A pair touched by a commit gets a price-0, quantity-0 entry instead of
						// an empty map.
						bid[i][j].put(new Integer(0),new Integer(0));
					}
				}
			}

			// check if we have unprocessed bids
			if (m_sentBids.isEmpty()) {
				// No unprocessed bids - submit the new bids
				if (log.shouldLog (2)) log.log (2, "mkidsDummyAgent::run: Submitting bids");
				doBidding(bid,(int)currentSlot);
			}
			else {
				// Unprocessed bids exists - do not submit the new one
				if (log.shouldLog (2)) log.log (2, "mkidsDummyAgent::run: number of unprocessed bids = " + m_sentBids.size());
				updateProcessState();   // Check process state of bids
				try {  Thread.sleep(5*1000); } catch (InterruptedException e) { }  // Wait 5 sec
			}

			// Phase one fills the rest of the 20 s cycle. Cycle 2 ending at 31000 ms is still
			// cycle 2 (round(1.55) = 2), so the agent sleeps 20000 - 11000 = 9000 ms.
			if (currentSlot == -1) {
				log.log(2, "mkidsDummyAgent::run: phase 1 bidding - end of cycle " + cycle);
				double elapsedTime = now().toDouble() - getStartTime().toDouble();
				long cycle2 = 1 + Math.round(elapsedTime / 20000.0);
				if (cycle2 == cycle) {
					long timeIntoCycle = Math.round(elapsedTime) - (cycle2-1) * 20000;
					try {
						log.log(2, "mkidsDummyAgent::run: phase 1 bidding - sleep for " + (20000-timeIntoCycle));
						Thread.sleep(20000-timeIntoCycle);
					}
					catch (InterruptedException e) { }
				}
			}
		}

		if (log.shouldLog(2)) log.log (2, "mkidsDummyAgent::run: exiting");
	}


	// return the order of the tasks according to how much they're worth to us...
	private int []getTaskOrder(long []values) {
		int len = values.length;
		int []order = new int[len];
		// initialize array
		for (int i=1; i<len; ++i) {
			order[i] = i;
		}
		// bubble sort
		for (int i=1; i<len; ++i) {
			for (int j=i+1; j<len; ++j) {
				if (values[order[j]] > values[order[i]]) {
					int ti = order[j];
					order[j] = order[i]; 
					order[i] = ti;
				}
			}
		}
		return order;
	}

	// generate a bid from the task plan
	private HashMap[][] generateBid(int []taskPlan,long currentSlot) {
		HashMap [][]bid = new HashMap[numResources+1][numSlots+1];
		int [][]t_holding = new int[numResources+1][numSlots+1];
		int [][]t_price = new int[numResources+1][numSlots+1];
		int [][]req = new int[numResources+1][numSlots+1];
		// create some temporary arrays
		for (int i=1; i<=numResources; ++i) {
			for (int j=1; j<=numSlots; ++j) {
				t_holding[i][j] = holding[i][j];
				t_price[i][j] = askPrice[i][j] + 1;
				bid[i][j] = new HashMap();
				req[i][j] = 0;
			}
		}
		// need a certain number of items
		for (int t=1; t<taskPlan.length; ++t) {
			// Only tasks with a planned slot. Unplanned tasks hold -1.
			if (taskPlan[t] > 0) {
				mkidsTaskPrefTuple tp = gameParams.getTask(t);
				int []q = new int[numResources+1];
				int needUnit = 0;
				int totCost = 0;
				for (int i=1; i<=numResources; ++i) {
					q[i] = Math.max(tp.getRequiredResources(i)-t_holding[i][taskPlan[t]],0);
					needUnit += q[i];
					totCost += q[i] * t_price[i][taskPlan[t]];
					// req counts the shortfall even when the task turns out unprofitable below.
					req[i][taskPlan[t]] += q[i];
				}
				if (needUnit > 0 && tp.getValue()-totCost > 0) {
					// The surplus is spread per missing unit. For value 100, two units short at
					// ask 9: t_price 10, totCost 20, delta 40, so the bid price is 50.
					int delta = (tp.getValue()-totCost) / needUnit;
					for (int i=1; i<=numResources; ++i) {
						// Holdings are consumed only for profitable tasks, so later tasks see what
						// is left.
						t_holding[i][taskPlan[t]] = Math.max(t_holding[i][taskPlan[t]] - tp.getRequiredResources(i), 0);
						if (q[i] > 0) {
							int buyP = t_price[i][taskPlan[t]] + delta;
							// Entries for several tasks at the same price are merged by adding
							// quantities.
							if (bid[i][taskPlan[t]].containsKey(new Integer(buyP))) {
								Integer oldQ = (Integer)bid[i][taskPlan[t]].get(new Integer(buyP));
								bid[i][taskPlan[t]].put(new Integer(buyP), new Integer(q[i] + oldQ.intValue()));
							}
							else {
								bid[i][taskPlan[t]].put(new Integer(buyP),new Integer(q[i]));
							}
						}
					}
				}
			}
		}
		if (currentSlot == -1) {
			for (int i=1; i<=numResources; ++i) {
				for (int j=1; j<=numSlots; ++j) {
					// Phase one bids at t_price for the entries in m_activeBuyBids[i][j] not
					// covered by the planned shortfall.
					int q = m_activeBuyBids[i][j].size() - req[i][j];
					if (q > 0) {
						bid[i][j].put(new Integer(t_price[i][j]), new Integer(q));
					}
				}
			}
		}
		else {
			// overbid the extra items
			for (int i=1; i<=numResources; ++i) {
				for (int j=1; j<=numSlots; ++j) {
					// Holdings left over after the plan are entered at price 50 with a negated
					// quantity, netted against any existing quantity at 50.
					if (t_holding[i][j] > 0) {
						int p = 50;
						if (bid[i][j].containsKey(new Integer(p))) {
							Integer oldQ = (Integer)bid[i][j].get(new Integer(p));
							bid[i][j].put(new Integer(p),new Integer(oldQ.intValue()-t_holding[i][j]));
						}
						else {
							bid[i][j].put(new Integer(p),new Integer(-t_holding[i][j]));
						}
					}
				}
			}
		}
		return bid;
	}

	/**
	  * Usage:  MyAgent host port name password
	  */
	public static void main(String[] args) {
		// Needs exactly host, port, user name and password. Otherwise it prints usage and exits
		// with status 0.
		if (args.length != 4) {
			System.out.println("usage: ab3d.games.mkids.mkidsDummyAgent <host> <port> <user name> <password>");
			System.exit(0);
		}

		mkidsDummyAgent agent = new mkidsDummyAgent();
		try {
			Log log = new Log(2,"../logs","mkids_dummy_agent-%",true);
			log.setEcho(true);
			agent.setup(args[0],Integer.parseInt(args[1]),args[2],args[3], log);
			agent.run();
		} catch (IOException e) {
			System.out.println("Something funny happened...");
			e.printStackTrace();
		}

	}

	/**
	 * Greedy plan in value order. Returns the slot per task id, or -1 when the task is unplanned.
	 */
	private int []generateTaskPlan(int []order, long []values, int currentSlot) {
		int len = order.length;
		int []ret = new int[len];
		int [][]tmp_holding = new int[numResources+1][numSlots+1];
		int [][]tmp_price = new int[numResources+1][numSlots+1];
		// initialize the temporary holding/price arrays for planning purposes
		for (int i=1; i<=numResources; ++i) {
			for (int j=1; j<=numSlots; ++j) {
				tmp_holding[i][j] = holding[i][j];
				// Assume that all prices rise
				//  (not true always, but this is a safe way of planning
				tmp_price[i][j] = askPrice[i][j] + 1;
			}
		}
		// initialize ret
		for (int t=0; t<len; ++t) {
			ret[t] = -1;
		}
		for (int t=1; t<len; ++t) {
			if (values[order[t]] != -1) {
				int bestSlot = -1;
				long bestCost = -1;
				mkidsTaskPrefTuple tp = gameParams.getTask(order[t]);
				// Starts in the slot after the current one. In phase one (currentSlot -1) it
				// starts at slot 1.
				int start = Math.max(1,currentSlot+1);
				int parentID = tp.getRequiredTask();
				if (parentID > 0) {
					// Only pushes the start back if the parent was planned earlier in this pass.
					// If the parent is unplanned or ranked lower, ret[parentID] is -1 and the
					// start stays put.
					start = Math.max(start, ret[parentID]+1);
				}
				for (int s=start; s<=tp.getDeadline(); ++s) {
					int cost = 0;
					for (int r=1; r<=numResources; ++r) {
						int q = Math.max(tp.getRequiredResources(r) - tmp_holding[r][s],0);
						cost += (tmp_price[r][s]*q);
					}
					// Strict < keeps the earliest slot on equal cost. If start is past the
					// deadline, bestSlot stays -1 and the task is left unplanned.
					if (bestCost == -1 || cost < bestCost) {
						bestCost = cost;
						bestSlot = s;
					}
				}
				// update temporary holding/prices
				if (tp.getValue() > bestCost && bestSlot != -1) {
					ret[order[t]] = bestSlot;
					// only increase price if this is a standard slot
					// HERE WE CREATE THE RISK THAT SOMEONE ELSE WILL TAKE THE DAMN THING.
					for (int r=1; r<=numResources; ++r) {
						tmp_holding[r][bestSlot] = Math.max(tmp_holding[r][bestSlot]-tp.getRequiredResources(r),0); 
						// In phase two, each planned task raises the assumed price of its slot by
						// 50 for the tasks planned after it.
						if (currentSlot >= 0) {
							// NOTE - make this more sophisticated in future
							tmp_price[r][bestSlot] = tmp_price[r][bestSlot] + 50;
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Drops sent bids once they resolve. Pending bids (state 0) are re-read via bidInfo. A null
	 * state is dropped, 1 is logged as rejected and dropped, and any other non-zero state is
	 * dropped.
	 */
	private void updateProcessState() {
		Iterator it = m_sentBids.iterator();
		while(it.hasNext()) {
			Bid b = (Bid)it.next();
			if (b.procState.intValue() == TACProtocol.PS_UNPROCESSED) {
				// Check process state via "getBidInfo()" method
				Bid found = bidInfo(b);
				if (found != null) {
					found.auction_id = b.auction_id;  //not available from "getBidInfo()" method
					b = found;
				}
			}
			// Must run before the intValue calls below, which would throw on null.
			if (b.procState==null) {
				// Timeout - rejected; remove from m_sentBids
				it.remove();
				continue;
			}
			if (b.procState.intValue() == TACProtocol.PS_REJECTED) {
				// Bid has been rejected - remove from m_sentBid
				mkidsAucInfo ai = (mkidsAucInfo)aucInfo.get(b.auction_id);
				int quote = askPrice[ai.getType()][ai.getSlot()];
				log.log(1, "mkidsDummyAgent::updateProcessState: bid rejected (bid id/bid string/reject reason/auction tag/quote): " + b.getBidID() + "/" + b.getBidString() + "/" + b.rejectReason + "/" + ai.getType() + "-" + ai.getSlot() + "/" + quote); 
			}
			if (b.procState.intValue() != TACProtocol.PS_UNPROCESSED) {
				// Otherwise, the bid has been either rejected or accepted - remove from m_sentBids
				it.remove();
				continue;
			}
		}
	}

}
