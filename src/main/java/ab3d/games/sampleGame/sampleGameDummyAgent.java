package ab3d.games.sampleGame;

import ab3d.games.mkids.mkidsAgent;
import ab3d.games.mkids.mkidsTaskPrefTuple;
import ab3d.games.mkids.mkidsTaskTree;
import ab3d.util.InvalidXMLException;
import ab3d.util.MySystem;

import java.util.HashMap;

/**
 * This is an example agent, intended for use with the sampleGame game.
 * Each round it updates its holdings and the ask prices, fetches the
 * dynamic tasks in phase two, plans a slot for every task worth doing,
 * commits tasks whose planned slot is next and submits bids for the
 * resources it still needs.
 */
public class sampleGameDummyAgent extends mkidsAgent implements Runnable
{

  mkidsTaskTree taskTree;


  public void stop()
  {
  }

  public void run()
  {
    // Wait for alloc.
    while(!nextGame()) {
      MySystem.sleep(2);
    }
    // A null or -1 game ID means no game will be played, so the agent returns.
    if ((gameID==null) ||  ((gameID.intValue()==-1))) {
      return; // Game finished
    }

    // Wait for params.
    while(!readParams()) {
      sleepFor(4000);
    }

    // Initialize task tree
    taskTree = new mkidsTaskTree(gameParams);

    // Wait for setup to be finished parsing params.
    while((lastTransID = getInitialLastTransID())==null ||
      (commandStatus != 0)) {
      log(2, "sampleGameDummyAgent::run: Can't get initial last trans id, retrying....");
      sleepFor(1000);
    }

    boolean bPhaseTwo=false;  // Switches true in Phase II


    // Now wait for game to start
    log(2, "sampleGameDummyAgent::run: waiting for game to begin: "+getStartTime().longValue());
    sleep(getStartTime().longValue());

    // precalcutate some time markers
    long phaseOneEndTime=getStartTime().longValue()+60000;
    long gameEndTime=getStartTime().longValue()+420000;

    // Main loop
    log(2, "sampleGameDummyAgent::run: Beginning main agent loop");
    // The game ends 420000 ms after start and phase one covers the first 60000 ms. Each round ends
    // with a one-second pause.
    while (now().longValue() <= gameEndTime ) { // All auctions are finished by then
      if ((bPhaseTwo==false) && (now().longValue() > phaseOneEndTime)) { // Check to see if time is up
        bPhaseTwo=true;
        log(2, "sampleGameDummyAgent::run: Beginning phase two: "+now().longValue());
      }

      // Fetch new transactions from auctions and apply them to the holding
      log(2, "sampleGameDummyAgent::run: Getting new transactions");
      updateHolding(getNewTransactions());

      // Debug render holding
      for (int a=1;a<=4;a++) {
        for (int b=1;b<=5;b++) {
          log(2, "sampleGameDummyAgent::run: holding (type/slot/qty): "+a+"/"+b+"/"+holding[a][b]);
        }
      }

      // Get new prices for all auctions for this turn
      updateQuotes((int) getCurrentSlot());

      // Debug render current ask prices
      for (int a=1;a<=4;a++) {
        for (int b=1;b<=5;b++) {
          log(2, "sampleGameDummyAgent::run: price (type/slot/price): "+a+"/"+b+"/"+askPrice[a][b]);
        }
      }

      // Updates dynamic task XML from GMA and UPDATE the tree
      if(bPhaseTwo) {
        // A malformed update is logged and skipped; the round goes on with the tasks already
        // known.
        try {
          gameParams.updateDynamicTasks(getDynamicTasks());
          taskTree.update();
        }
        catch(InvalidXMLException e) {
          log(1, "sampleGameDummyAgent::run: Corrupted dynamic task XML.");
          e.printStackTrace();
        }
      }

      // UPDATE the current slot variable
      long currentSlot  = getCurrentSlot();

      // Calculate the value for each task in the list
      log(2, "sampleGameDummyAgent::run: Calculate the value for each task");
      int maxTaskID  = gameParams.getMaxTaskID();
      // Sized maxTaskID+1 so task IDs index directly; with no tasks getMaxTaskID gives -1 and the
      // array is empty. IDs with no task get -1.
      long taskValue[] = new long[maxTaskID+1];
      for(int i=1; i<=maxTaskID; i++)  {
            if(gameParams.hasTask(i)) { // task exist
                taskValue[i] = taskTree.getTotalValue(i, true,
                                    askPrice, holding, (int) currentSlot);
            } else {
                taskValue[i] = -1;
            }
      }

      // Generate task Order
      int[] taskOrder  = getTaskOrder(taskValue);

      // for debug
      for(int i=1; i<=maxTaskID; i++)  {
        int o  = -1;
        for(int j=1; j<=maxTaskID; j++)  {
            if(i==taskOrder[j]) {
                o = j;
            }
        }
        log(2, "sampleGameDummyAgent::run: task: "+i+", value: "+taskValue[i]+", order: "+o);
      }

      // Generate Task plan in form
      //  taskPlan[task_id] = slot_id
      // if taskPlan[task_id] = -1, No need to do this task

      int[] taskPlan = generateTaskPlan(taskOrder, taskValue, (int)currentSlot);
      for(int i=1; i<=maxTaskID; i++)  {
        if(gameParams.hasTask(i)) { // task exist
           log(2, "sampleGameDummyAgent::run: Plan for task: "+i+" - slot "+taskPlan[i]);
        }
      }

      log(2, "sampleGameDummyAgent::run: withdraw all bids");
      for (int a=1;a<=4;a++) {
        // Only bids in slots after the current one are withdrawn; new bids are built further down
        // from a fresh plan.
        for (int b=Math.max(1,(int)currentSlot+1);b<=5;b++) {
          if(!withdrawBid(new Integer(aucID[a][b]))) {
             log(1, "sampleGameDummyAgent::run: no bid retracting!");
          }

        }
      }

      // Transactions that cleared before the withdrawals took effect are applied again, so the
      // commit check below sees the current holding.
      updateHolding(getNewTransactions());

      for(int i=1; i<=maxTaskID; i++)  {
          // Commits happen only in phase two and only for tasks planned for the very next slot.
          if(bPhaseTwo && gameParams.hasTask(i) && taskPlan[i]==(currentSlot+1)) {
              // commit right now
              boolean ok = true;
              mkidsTaskPrefTuple tp  = gameParams.getTask(i);
              // check whether parent task already commited
              if(tp.getRequiredTask()>0) {
                  mkidsTaskPrefTuple ptp  = gameParams.getTask(tp.getRequiredTask());
                  // The parent must already be committed to a slot before the current one; a
                  // parent committed to the current or a later slot blocks this commit.
                  if(!ptp.isCommited() || ptp.getCommitedSlot()>=currentSlot) {
                      ok = false;
                      log(2, "sampleGameDummyAgent::run: Cannot commit task "+i+" at deadline (slot"+taskPlan[i]+"). Parent task "+ptp.getTaskID()+" is not commited first.");
                   }
                }
              // check resources
              for(int r=1; r<=4; r++) {
                  // Each resource type must be held in full in the planned slot itself.
                  if(holding[r][taskPlan[i]]<tp.getRequiredResources(r)) {
                      ok = false;
                      log(2, "sampleGameDummyAgent::run: Cannot commit task "+i+" at deadline (slot"+taskPlan[i]+"). Resource "+r+" required: "+ tp.getRequiredResources(r)+", have: "+holding[r][taskPlan[i]]);
                  }
              }
              // commit
              if(ok) commitTask(i,taskPlan[i],true);
          }
      }
      // Generate Bid
      log(2, "sampleGameDummyAgent::run: Generating bids");
      HashMap[][] bid  = generateBid(taskPlan);

      // Do bidding
      log(2, "sampleGameDummyAgent::run: Submitting bids");
      doBidding(bid, (int) currentSlot);

      // pause between rounds
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e2) {
      }
    }
    log(2, "sampleGameDummyAgent::run: exiting");
  }

  /*
   *  this function create order of tasks based on their value
   *  val[ ]  - list of tasks value
   *  return - list of task order
   */
  private int[] getTaskOrder(long[] val) {
    int len  = val.length;
    int[] order  = new int[len];
    // Index 0 is never sorted and stays 0, matching the 1-based task IDs.
    for(int i=1; i<len; i++) order[i] = i;
    // Swap sort into descending value; equal values are not kept in ID order. Values {_,5,9,-1}
    // give order {0,2,1,3}.
    for(int i=1; i<len; i++) {
        for(int j=i+1; j<len; j++) {
            if(val[order[j]]>val[order[i]]) {
                int ti = order[j];
                order[j] = order[i];
                order[i] = ti;
            }
        }
    }
    return order;
  }

  /*
   * generateBid will do the following   :
   *  input:
   *   taskPlan[t] = s : slot s planned for task t (-1 if the task is not done)
   *  also uses:
   *   askPrice[t][s] : Ask price of some currency type "t" at each slot "s"
   *   holding[t][s] : How many currency resources "t" that we hold in the game at slot s
   *
   *   output: HashMap bid[t][s], mapping price to quantities of units of type t
   *   buying / selling in slot s as integers, with positive
   *   integers (1+) representing units to buy and negative integers (-1-)
   *   representing units to sell.
   *
   *   process: calculate buying/selling for each available slot for each currency type
   *   buying: k = max(required[t] - holding[t][s], 0),the extra units we must buy to complete each task
   *   selling: This can be done at a per-slot basis based on the taskPlan
   */
  private HashMap[][] generateBid(int[] taskPlan) {
    // Index 0 of both dimensions is unused; types run 1..4 and slots 1..5.
    HashMap[][] bid  = new HashMap[5][6];
    int[][] t_holding  = new int[5][6];

    // initial
    for(int i=1; i<=4; i++) {
        for(int j=1; j<=5; j++) {
            t_holding[i][j] = holding[i][j];
            bid[i][j] = new HashMap();
            // Every cell starts with quantity zero at price zero, so each cell always holds at
            // least one entry.
            bid[i][j].put(new Integer(0), new Integer(0));
        }
    }

              // generate first sell order
          for(int t=1; t<taskPlan.length; t++) {
              if(taskPlan[t]>0) {
                  mkidsTaskPrefTuple tp  = gameParams.getTask(t);
                  int[] q  = new int[5];
                  int needUnit  = 0;
                  int useUnit  = 0;
                  int totCost  = 0;
                  for(int r=1; r<=4; r++) {
                      // q[r] is the missing amount of type r in the planned slot, after earlier
                      // tasks in this loop have reduced t_holding.
                      q[r] = Math.max(tp.getRequiredResources(r) - t_holding[r][taskPlan[t]], 0);
                      needUnit = needUnit + q[r];
                      totCost = totCost + q[r]*askPrice[r][taskPlan[t]];
                      useUnit = useUnit + tp.getRequiredResources(r);
                    }

                  // add sell order
                  if(useUnit>0) {
                      // The sell price is the task value spread over all units it uses, truncated:
                      // value 300 over 4 units gives 75 each.
                      int sellP = (int) (tp.getValue() / ((long) useUnit));
                      for(int r=1; r<=4; r++) {
                          // The full required amount is offered as a negative quantity for every
                          // held type the task needs; orders at an equal price are summed.
                          if((t_holding[r][taskPlan[t]]>0) && (tp.getRequiredResources(r)>0)) { // has this resource && require this resource
                              if(bid[r][taskPlan[t]].containsKey(new Integer(sellP))) {
                                  Integer oldQ = (Integer) bid[r][taskPlan[t]].get(new Integer(sellP));
                                  bid[r][taskPlan[t]].put(new Integer(sellP), new Integer(oldQ.intValue()-tp.getRequiredResources(r)));
                              } else {
                                  bid[r][taskPlan[t]].put(new Integer(sellP), new Integer(-tp.getRequiredResources(r)));
                              }
                          }
                      }
                  }

                  // add buy order
                  if((needUnit>0) && ((tp.getValue()-totCost)>0)) {
                      // Value 300, shortfall cost 100 and 4 missing units give a buy price of 50
                      // per unit, the same for every type.
                      int buyP  = (int) ((tp.getValue() - totCost) / ((long) needUnit));
                      for(int r=1; r<=4; r++) {
                          // update t_holding after sell resource. Note that we have not sell 100% all resources yet
                          t_holding[r][taskPlan[t]] = Math.max(t_holding[r][taskPlan[t]] - tp.getRequiredResources(r), 0);


                          // add buy hash map
                          if(q[r]>0) {
                              if(bid[r][taskPlan[t]].containsKey(new Integer(buyP))) {
                                  Integer oldQ = (Integer) bid[r][taskPlan[t]].get(new Integer(buyP));
                                  bid[r][taskPlan[t]].put(new Integer(buyP), new Integer(q[r]+oldQ.intValue()));
                              } else {
                                  bid[r][taskPlan[t]].put(new Integer(buyP), new Integer(q[r]));
                              }
                          } // if(q[r]>0)
                      }
                  } // add buy order
                  else if(needUnit==0) {
                      // the task needs nothing bought: it uses the units held in its slot
                      for(int r=1; r<=4; r++)
                          t_holding[r][taskPlan[t]] = Math.max(t_holding[r][taskPlan[t]] - tp.getRequiredResources(r), 0);
                  }
              } // taskPlan[t]>0
          } // loop for each task


    // Selling all remaining resources that didnt use
    for(int i=1; i<=4; i++) {
        for(int j=1; j<=5; j++) {
            if(t_holding[i][j]>0) {
                // Leftover units are offered at a fixed price of 50 as negative quantities, added
                // to any order already at 50.
                int p = 50;
                if(bid[i][j].containsKey(new Integer(p))) {
                   Integer oldQ = (Integer) bid[i][j].get(new Integer(p));
                   bid[i][j].put(new Integer(p), new Integer(oldQ.intValue()- t_holding[i][j]));
                } else {
                   bid[i][j].put(new Integer(p), new Integer(-t_holding[i][j]));
                }
            }
        }
    }
    return bid;
  }

    /* generateTaskPlan
     * input:
     *  order - list of sorted task
     *  val   - list of all task values
     *  currentSlot;
     *
     * Output: { ret[taskID] = slot_no }
     * Process
     * For each task, pick the slot before its deadline with the lowest cost
     * of buying the missing resources; the task is only planned if its value
     * exceeds that cost. A planned slot raises the expected price there.
     */
    private int[] generateTaskPlan(int[] order, long[] val, int currentSlot) {
        int len  = order.length;
        int[] ret = new int[len];
        int[][] tmp_holding  = new int[5][6]; // holding
        int[][] tmp_price  = new int[5][6]; // bid price

        for(int i=1; i<=4; i++) {
            for(int j=1; j<=5; j++) {
                tmp_holding[i][j] = holding[i][j];
                tmp_price[i][j] = askPrice[i][j];
            }
        }
        // ret[0] and every unplanned task stay -1.
        for(int t=0; t<len; t++) ret[t] = -1;
        // Order is ranked by task value, the highest value first
        for(int t=1; t<len; t++){
            // Tasks missing from the params carry value -1; they sort to the end and are skipped.
            if(val[order[t]]!=-1) { // task exists
                int  bestSlot = -1;
                long bestCost = -1;
                mkidsTaskPrefTuple tp  = gameParams.getTask(order[t]);
                // find best slot ID
                int start = Math.max(1,currentSlot+1);
                int parentID  = tp.getRequiredTask();
                if(parentID>0) {
                    // ret[parentID] is -1 while the parent is unplanned, so max keeps the start;
                    // otherwise the child starts in the slot after its parent's. A parent ranked
                    // below the child is not yet planned at this point.
                    start = Math.max(start, ret[parentID]+1);
                }
                // The deadline slot itself is excluded; if start is already at or past the
                // deadline, bestSlot stays -1 and the task is left out.
                for(int s=start; s<tp.getDeadline(); s++) {
                    // calculate cost
                    int cost  = 0;
                    for(int r=1; r<=4; r++) {
                       // Only the shortfall is priced: holding 1, required 3 and price 40 give q=2
                       // and cost 80. Surplus holding adds nothing.
                       int q   = Math.min(tmp_holding[r][s] - tp.getRequiredResources(r), 0);
                       q = Math.abs(q);
                       cost = cost + tmp_price[r][s]*q;
                    }
                    // Strict < keeps the earliest of equally cheap slots.
                    if((bestCost==-1) || (cost<bestCost)) {
                       bestCost = cost;
                       bestSlot = s;
                    }
                }
                // PREDICT best slot
                if(tp.getValue()<=bestCost || bestSlot==-1) {
                    // no need to do this task
                } else {
                    ret[order[t]] = bestSlot;
                    // update tmp_holding
                    for(int r=1; r<=4; r++) {
                       // Units used by a planned task are removed so that lower ranked tasks in
                       // the same slot pay for what they lack, and the +150 per type pushes them
                       // toward other slots.
                       tmp_holding[r][bestSlot] = Math.max(tmp_holding[r][bestSlot] - tp.getRequiredResources(r), 0);
                       // raise the expected buying price at this slot
                       tmp_price[r][bestSlot] += 150;
                    }
                }
            }
        }

        return ret;
    }

}
