package ab3d.games.mkids;

import ab3d.util.Exec;
import ab3d.util.InvalidXMLException;
import ab3d.util.Log;
import ab3d.util.MySystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

/** Agent for the mkids game.  At each timestep, as the auction goes on, we compute
 *  the marginal utility of getting each additional unit of each resource in each slot.  We use this information to decide
 *  which units to bid on and how much to bid for them.
 *
 */
public class mkidsMARGAgent extends mkidsAgent
  implements Runnable
{

  public mkidsMARGAgent()
  {
    super();
  }

  public void stop()
  {

  }

  public void run()
  {
    long currentSlot;
    long phaseTwoStartTime,gameEndTime;
    boolean bPhaseTwo;
    String strTag;

    //wait until we get a game ID
    while(! nextGame())
    {
      log.log(2,"mkidsMARGAgent::run: Can't get nextGame...");
      MySystem.sleep(2);
    }

    if((gameID == null) || gameID.intValue()==-1)
    {
      log.log(1,"mkidsMARGAgent::run: bad game ID value "+gameID);
      return;
    }

    //tag used to name the log and the AMPL data, run and result files of this game and agent
    strTag = gameID+"_"+agentName;

    //reinitialize logging now that we have a game ID
    try
    {
      // LOG_LEVEL defaults to 3. LOG_ECHO defaults to 1, which turns echo on, and any other value
      // turns it off.
      int val = Integer.parseInt(m_props.getProperty("LOG_LEVEL","3"));
      log = new Log(val,"../logs",
                    "mkidsMARGAgent_"+strTag+".log",true);
        val = Integer.parseInt(m_props.getProperty("LOG_ECHO","1"));
        if ( val == 1) {
            log.setEcho(true);
        }
        else {
            log.setEcho(false);
        }

    }
    catch (IOException ioe)
    { ioe.printStackTrace(); }

    //get preferences and raw task data
    while (!readParams()) { }

    //get the initial last trans ID
    while(((lastTransID = getInitialLastTransID()) == null) || (commandStatus != 0))
    {
        log.log(2,"mkidsMARGAgent::run: Can't get initial last trans id, retrying....");
        sleepFor(1000);
    }

    //wait for the game to begin
    log.log(2,"mkidsMARGAgent::run: waiting for game to begin: "+getStartTime().longValue());
    sleep(getStartTime().longValue());

    //compute the time when phaseTwo starts
    phaseTwoStartTime = (getStartTime().longValue()+phaseOneEndTime);
    gameEndTime = (getStartTime().longValue()+gameLen);
    bPhaseTwo = false;
    log.log(2,"mkidsMARGAgent::run: Beginning main agent loop");

    while(now().longValue()<=gameEndTime)
    {
      // see if it is time to start phase two yet
      if(!bPhaseTwo && (now().longValue()>phaseTwoStartTime))
      {
        bPhaseTwo = true;
        log.log(2,"mkidsMARGAgent::run: Beginning phase two: "+now().longValue());
      }

      //get the current slot
      currentSlot = getCurrentSlot();

      //get current quotes
      updateQuotes((int)currentSlot);

      int i,j;
      for(i=1;i<=numResources;i++)
      {
        for(j=1;j<=numSlots;j++)
        {
          log.log(2,"mkidsMARGAgent::run: price (type/slot/price): "+i+"/"+j+"/"+askPrice[i][j]);
        }
      }
      //get dynamic data
      try { gameParams.updateDynamicTasks(getDynamicTasks()); }
      catch (InvalidXMLException ex)
      {
          log.log(1,"mkidsMARGAgent::run: Corrupted dynamic task XML.");
          ex.printStackTrace();
      }

      if (bPhaseTwo) phaseTwoBidding(strTag);
      else phaseOneBidding(strTag);
      // Each round withdraws bids, replans and rebids, then waits 7 seconds. The loop ends once
      // now passes gameEndTime.
      try { Thread.sleep(7000); } catch (InterruptedException ex) { }
    }
    log.log(2,"mkidsMARGAgent::run: exiting");
  }

  private void phaseOneBidding(String strTag)
  {
    int i,j;

    log.log(2,"mkidsMARGAgent::phaseOneBidding: withdraw all bids");
    for(i=1;i<=numResources;i++)
    {
      for(j=1;j<=numSlots;j++)
      {
        //remove all our current bids
        if(!withdrawBid((new Integer(aucID[i][j]))))
        {
          log.log(1,"mkidsMARGAgent::phaseOneBidding: no bid retracting!");
        }
      }
    }

    //figure out what we currently hold
    log.log(2,"mkidsMARGAgent::phaseOneBidding: Getting new transactions");
    updateHolding(getNewTransactions());
    for(i=1;i<=numResources;i++)
    {
      for(j=1;j<=numSlots;j++)
      {
        log.log(2,"mkidsMARGAgent::phaseOneBidding: holding (type/slot/qty): "+i+"/"+j+"/"+holding[i][j]);
      }
    }

    //generate new task plans
    log.log(2,"mkidsMARGAgent::phaseOneBidding: Generating task plans");
    int taskPlan[] = new int[gameParams.getMaxTaskID()+1];
    generateTaskPlan(-1,strTag,taskPlan);
    //show the task plan
    for(i=1;i<=gameParams.getMaxTaskID();i++)
    {
      if(gameParams.hasTask(i))
      {
        log.log(2,"mkidsMARGAgent::phaseOneBidding: Plan for task: "+i+" - slot "+taskPlan[i]);
      }
    }

    // submit a bid
    log.log(2,"mkidsMARGAgent::phaseOneBidding: Generating bids");
    HashMap[][] bid = new HashMap[numResources+1][numSlots+1];
    //initialize the bids
    for(i=1;i<=numResources;i++)
    {
      for(j=1;j<=numSlots;j++)
      {
        bid[i][j] = new HashMap();
        // Every bid map starts with price 0 mapped to quantity 0.
        bid[i][j].put(new Integer(0),new Integer(0));
      }
    }
    //bid on what we need to fill our requirements
    for(int t=1;t<=gameParams.getMaxTaskID();t++)
    {
      if(!gameParams.hasTask(t)) continue;
      mkidsTaskPrefTuple task = gameParams.getTask(t);
      //sum total of resources that we need
      int totalQty = 0;
      for(i=1;i<=numResources;i++)
      {
        totalQty += task.getRequiredResources(i);
      }
      if(totalQty>0)
      {
        //place a bid for the local / known value only
        int avg = task.getValue()/totalQty;
        for(i=1;i<=numResources;i++)
        {
          Integer p = new Integer(avg);
          if(taskPlan[t]>0)
          {
            if(bid[i][taskPlan[t]].containsKey(p))
            {
              Integer oldQty = (Integer) bid[i][taskPlan[t]].get(p);
              // Tasks bidding the same price in the same slot share one map entry, whose quantity
              // is the sum of their requirements.
              bid[i][taskPlan[t]].put(p, new Integer(task.getRequiredResources(i)+oldQty.intValue()));
            }
            else
            {
              bid[i][taskPlan[t]].put(p,new Integer(task.getRequiredResources(i)));
            }
          }
        }
      }
    }
    log.log(2,"mkidsMARGAgent::phaseOneBidding: Submitting bids");
    doBidding(bid,0);
  }

  private void phaseTwoBidding(String strTag)
  {
    int i,j;

    long currentSlot;
    long elapsedTime = (now().longValue()-startTime.longValue());

    // Slot 0 lasts until one full slot has passed after phase one, and after that the slot number
    // counts whole slots. With phaseOneEndTime 60000, msPerSlot 30000 and elapsedTime 100000,
    // currentSlot is 1+(100000-90000)/30000 = 1.
    if ( elapsedTime > phaseOneEndTime+msPerSlot) {
        currentSlot = 1+(elapsedTime-phaseOneEndTime-msPerSlot)/msPerSlot;
    }
    else {
        currentSlot = 0;
    }

    log.log(2,"mkidsMARGAgent::phaseTwoBidding: withdraw all bids");
    for(i=1;i<=numResources;i++)
    {
      for(j=1;j<=numSlots;j++)
      {
        //remove all our current bids
        if(!withdrawBid((new Integer(aucID[i][j]))))
        {
          log.log(1,"mkidsMARGAgent::phaseTwoBidding: no bid retracting!");
        }
      }
    }
    //figure out what we currently hold
    log.log(2,"mkidsMARGAgent::phaseTwoBidding: Getting new transactions");
    updateHolding(getNewTransactions());
    for(i=1;i<=numResources;i++)
    {
      for(j=1;j<=numSlots;j++)
      {
          log.log(2,"mkidsMARGAgent::phaseTwoBidding: holding (type/slot/qty): "+i+"/"+j+"/"+holding[i][j]);
      }
    }

    //get time until the settlement period
    long slack = (currentSlot * msPerSlot + phaseOneEndTime +
                  msPerSlot - elapsedTime);
    //if we are in the last 25 seconds before the settlement.
    if ( slack < 25000 ) {
        // generate new task plans
        log.log(2,"mkidsMARGAgent::phaseTwoBidding: Generating task plans");
        int taskPlan[] = new int[gameParams.getMaxTaskID()+1];
        generateTaskPlan((int)currentSlot,strTag,taskPlan);
        //show the task plan
        for(i=1;i<=gameParams.getMaxTaskID();i++)
        {
            if(gameParams.hasTask(i))
            {
                log.log(2,"mkidsMARGAgent::phaseTwoBidding: Plan for task: "+i+" - slot "+taskPlan[i]);
            }
        }

        //commit the tasks planned for the next slot
        for(i=1;i<=gameParams.getMaxTaskID();i++)
        {
            if(gameParams.hasTask(i))
            {
                //is this uncommitted task planned for the next slot?
                if(taskPlan[i]==currentSlot+1 && (!gameParams.getTask(i).isCommited()))
                {
                    boolean ok = true;
                    mkidsTaskPrefTuple tp = gameParams.getTask(i);
                    //is this task dependent on a parent task?
                    if(tp.getRequiredTask()>0)
                    {
                        //are we commited to the parent task
                        mkidsTaskPrefTuple ptp = gameParams.getTask(tp.getRequiredTask());
                        if(! ptp.isCommited( ))
                        {
                            ok = false;
                            log.log(2,"mkidsMARGAgent::phaseTwoBidding: Cannot commit task "+
                                    i+" at slot"+taskPlan[i]+". Parent task "+
                                    ptp.getTaskID()+" is not commited first.");
                        }
                    }

                    //do we have the required resources
                    for(j=1;j<=numResources;j++)
                    {
                        if(holding[j][taskPlan[i]] < tp.getRequiredResources(j))
                        {
                            ok = false;
                            //don't have the required resources
                            log.log(2,"mkidsMARGAgent::phaseTwoBidding: Cannot commit task "+
                                    i+" at slot"+taskPlan[i]+". Resource "+j+" required: "+
                                    tp.getRequiredResources(j)+", have: "+
                                    holding[j][taskPlan[i]]);
                        }
                    }

                    if(ok) commitTask(i,taskPlan[i],false);
                }
            }
        }
    }
    //what can we bid for?
    HashMap[][] bid = new HashMap[numResources+1][numSlots+1];
    // submit a bid
    log.log(2,"mkidsMARGAgent::phaseTwoBidding: Generating bids");
    generateBid((int)currentSlot,strTag,bid);
    log.log(2,"mkidsMARGAgent::phaseTwoBidding: Submitting bids");
    doBidding(bid,(int)currentSlot);
  }

  /**
   * Writes the planning data and run files, solves, and reads each task's planned slot into
   * taskPlan, indexed by task ID. A currentSlot of -1 plans the whole game with no past slots
   * fixed.
   */
  private void generateTaskPlan(int currentSlot,String strTag,int[] taskPlan)
  {
    //fill in data file
    try
    {
      //fill in planning data
      FileWriter out = new FileWriter(new File(m_optDir+
                                               "/mkids_p_"+
                                               strTag+".data"));
      writeData(out,currentSlot,holding);
      out.write("# (current+1) cannot buy\n");
      //no buying for the next slot
      if (currentSlot>=0 && currentSlot < numSlots)
      {
        for(int r=1;r<=numResources;r++)
        {
          out.write("fix buy["+r+","+(currentSlot+1)+"]:=0;\n");
        }
      }
      out.close();

      //write run file for planning
      out = new FileWriter(new File(m_optDir+
                                    "/mkids_p_"+
                                    strTag+".run"));
      writeRun(out,strTag);
      out.close();

      //run AMPL for planning
      runAMPL(strTag);

      //read the plan back
      getPlan(strTag,taskPlan);
    } catch (Exception e) { e.printStackTrace(); }
  }

  /**
   * Fills bid with one-unit buy offers at the marginal gain, and sometimes one-unit sell offers at
   * the marginal loss, for each resource in every slot after currentSlot.
   */
  private void generateBid(int currentSlot,String strTag,HashMap[][] bid)
  {
    String strFilename = m_optDir+"/mkids_p_"+strTag+".data";
    int i,j;

    int tmp_holding[][];
    int baseScore,score,r,s;

    //initialize the bids
    for(i=1;i<=numResources;i++)
    {
      for(j=1;j<=numSlots;j++)
      {
        bid[i][j] = new HashMap();
        bid[i][j].put(new Integer(0),new Integer(0));
      }
    }

    try
    {
      //write run file for planning
      FileWriter out;
      out = new FileWriter(new File(m_optDir+
                                    "/mkids_p_"+
                                    strTag+".run"));
      writeRun(out,strTag);
      out.close();
      //value one unit more and one unit less of each resource in each remaining slot
      tmp_holding = new int[numResources+1][numSlots+1];
      arrayCopy(holding,tmp_holding);
      // Each remaining (r,s) pair costs up to three solver runs, and each run rewrites the shared
      // data file.
      for(s=currentSlot+1;s<=numSlots;s++)
      {
        for(r=1;r<=numResources;r++)
        {
          //find the base solution
          out = new FileWriter(new File(strFilename));
          // The base run and both trial runs fix buy for this resource and slot at 0. The score
          // difference therefore comes only from the one-unit change in holdings, not from the
          // solver buying that unit at the listed price.
          writeData(out,currentSlot,holding);
          out.write("# marg fixing\n");
          out.write("fix buy["+r+","+s+"]:=0;\n");
          out.close();
          runAMPL(strTag);
          baseScore = getScore(strTag);
          int buyBid = 0;
          int sellBid = 0;
          //+1 change in holdings (buy)
          if(tmp_holding[r][s]<resourcesCap)
          {
            tmp_holding[r][s]++;
            out = new FileWriter(new File(strFilename));
            writeData(out,currentSlot,tmp_holding);
            out.write("# marg fixing\n");
            out.write("fix buy["+r+","+s+"]:=0;\n");
            out.close();
            runAMPL(strTag);
            score = getScore(strTag);
            log.log(2,"mkidsMARGAgent::generateBid: +1 value for "+
                    "("+r+","+s+") (base/now): "+
                    baseScore+"/"+score);
            // Marginal value of one extra unit. If the base score is 500 and the +1 run scores
            // 540, buyBid is 40.
            buyBid = score-baseScore;
            log.log(2,"mkidsMARGAgent::generateBid: MARG (res/slot/qty/val): "+
                    r+"/"+s+"/+1/"+buyBid);
            // Restore the cell so each trial differs from holding in exactly one place. The sell
            // trial and the later (r,s) pairs depend on this.
            tmp_holding[r][s]--;
          }
          //-1 change in holdings (sell)
          if(tmp_holding[r][s]>0)
          {
            tmp_holding[r][s]--;
            out = new FileWriter(new File(strFilename));
            writeData(out,currentSlot,tmp_holding);
            out.write("# marg fixing\n");
            out.write("fix buy["+r+","+s+"]:=0;\n");
            out.close();
            runAMPL(strTag);
            score = getScore(strTag);
            log.log(2,"mkidsMARGAgent::generateBid: -1 value for "+
                    "("+r+","+s+") (base/now): "+
                    baseScore+"/"+score);
            // Marginal loss from giving up one unit. If the -1 run scores 450 against a base of
            // 500, sellBid is 50. Since 50 > 40, a sell offer at 50 is added as well.
            sellBid = baseScore-score;
            log.log(2,"mkidsMARGAgent::generateBid: MARG (res/slot/qty/val): "+
                    r+"/"+s+"/-1/"+sellBid);
            tmp_holding[r][s]++;
          }
          //put in the bid
          Integer p = new Integer(buyBid);
          if(bid[r][s].containsKey(p))
          {
            Integer oldQty = (Integer) bid[r][s].get(p);
            bid[r][s].put(p, new Integer(1+oldQty.intValue()));
          }
          else
          {
            bid[r][s].put(p,new Integer(1));
          }
          // A sell offer is made only when losing a unit costs more than gaining one is worth.
          // That keeps the sell price above the buy price for this resource and slot.
          if (sellBid>buyBid)
          {
            //also offer one unit for sale at the sell value
            p = new Integer(sellBid);
            if(bid[r][s].containsKey(p))
            {
              Integer oldQty = (Integer) bid[r][s].get(p);
              // A negative quantity marks a sell offer. When the price key already exists, -1 is
              // added to it, so a buy and a sell at the same price net out.
              bid[r][s].put(p, new Integer(-1+oldQty.intValue()));
            }
            else
            {
              bid[r][s].put(p,new Integer(-1));
            }
          }
        }
      }
    }
    catch (Exception e) { e.printStackTrace(); }
  }

  /**
   * Copies every element of s into the same position in t, so t must be at least as large as s in
   * both dimensions.
   */
  private void arrayCopy(int[][] s,int[][] t)
  {
    for(int i=0;i<s.length;i++)
    {
      for(int j=0;j<s[i].length;j++)
      {
        t[i][j] = s[i][j];
      }
    }
  }

  private void runAMPL(String strTag)
  {
    String cmd = m_optDir+"/ampl_student"+
      " mkids_p_"+
      strTag+".run";
    try
    {
      // Runs with m_optDir as the working directory because the run file names the model, data and
      // alloc files by relative path. waitFor blocks, so the .alloc file read next comes from this
      // solve.
      Process ampl_proc = Exec.start(cmd, new File(m_optDir));
      ampl_proc.waitFor();
    } catch (Exception e) { e.printStackTrace(); }
  }

  private void writeRun(FileWriter out,String strTag)
    throws IOException
  {
    //write run file
    out.write("option solver cplex_student;\n");
    out.write("model mkids_p.model;\n");
    out.write("data mkids_p_"+strTag+".data;\n");
    out.write("solve;\n");
    // The .alloc file holds the utility on its first line, then one line per task with sum of
    // x[t,p]*p. That sum is the period the task is placed in when one x[t,p] is 1, and 0 when none
    // is. getScore reads the first line and getPlan reads the rest.
    out.write("printf \"%d\\n\", utility > mkids_p_"+strTag+".alloc;\n");
    out.write("for {t in Tasks} { printf \"%d\\n\", sum{p in Periods}(x[t, p]*p) > mkids_p_"+strTag+".alloc; }\n");
  }

  private void writeData(FileWriter out,int currentSlot,int[][] h)
    throws IOException
  {
    int t,r,s,i;

    out.write("data;\n");

    //write current holdings for all goods through time
    out.write("param Holdings\n");
    for(r=1;r<=numResources;r++)
    {
      for(s=1;s<=numSlots;s++)
      {
        out.write("["+r+","+s+"] "+h[r][s]+" ");
      }
      out.write("\n");
    }
    out.write(";\n\n");

    //get the max task ID -> index of the last task data item
    int maxTaskID = gameParams.getMaxTaskID();

    out.write("param numPeriods "+numSlots+";\n");
    out.write("param numResources "+numResources+";\n");
    out.write("param numTasks "+gameParams.getMaxTaskID()+";\n");

    //write price info for all goods through time
    //note that prices are in bids, not asks
    out.write("param Price\n");
    for(r=1;r<=numResources;r++)
    {
      for(s=1;s<=numSlots;s++)
      {
        out.write("["+r+","+s+"] "+bidPrice[r][s]+" ");
      }
      out.write("\n");
    }
    out.write(";\n\n");

    //write these out into the data file
    out.write("param Deadline\n");
    // IDs without a task still get entries (deadline numSlots, value 0, no dependency, no
    // requirements), so every index from 1 to maxTaskID is defined for the model.
    for(t=1;t<=maxTaskID;t++)
    {
      if(gameParams.hasTask(t))
      {
        mkidsTaskPrefTuple task = gameParams.getTask(t);
        out.write("["+t+"] "+task.getDeadline()+" ");
      }
      else
      {
        //set the deadline to be at the end
        out.write("["+t+"] "+numSlots+" ");
      }
    }
    out.write(";\n\n");

    out.write("param Value\n");
    for(t=1;t<=maxTaskID;t++)
    {
      if(gameParams.hasTask(t))
      {
        mkidsTaskPrefTuple task = gameParams.getTask(t);
        out.write("["+t+"] "+task.getValue()+" ");
      }
      else
      {
        //no such task: zero value
        out.write("["+t+"] 0 ");
      }
    }
    out.write(";\n\n");

    out.write("param Dep\n");
    for(t=1;t<=maxTaskID;t++)
    {
      if(gameParams.hasTask(t))
      {
        mkidsTaskPrefTuple task = gameParams.getTask(t);
        long dep = task.getRequiredTask();
        // A negative required-task ID is written as 0, meaning no dependency.
        if(dep<0)
        {
          dep=0;
        }
        out.write("["+t+"] "+dep+" ");
      }
      else
      {
        //no such task: no dependency
        out.write("["+t+"] 0 ");
      }
    }
    out.write(";\n\n");

    out.write("param Req\n");
    for(t=1;t<=maxTaskID;t++)
    {
      if(gameParams.hasTask(t))
      {
        mkidsTaskPrefTuple task = gameParams.getTask(t);
        for(r=1;r<=numResources;r++)
        {
          out.write("["+t+","+r+"] "+task.getRequiredResources(r)+" ");
        }
      }
      else
      {
        //no such task: requires nothing
        for(r=1;r<=numResources;r++)
        {
          out.write("["+t+","+r+"] 0 ");
        }
      }
      out.write("\n");
    }
    out.write(";\n\n");

    //dummy task 0 is fixed in every slot
    for(i=0;i<=numSlots;i++)
    {
      out.write("fix x[0, "+i+"]:=1;\n");
    }

    //cannot assign a dummy slot to any other task
    for(t=1;t<=maxTaskID;t++)
    {
      if(gameParams.hasTask(t))
      {
        out.write("fix x["+t+",0]:=0;\n");
      }
    }

    //uncommitted tasks cannot be scheduled in past slots
    //only in phase two
    for(t=1;t<=maxTaskID;t++)
    {
      if(gameParams.hasTask(t))
      {
        mkidsTaskPrefTuple task = gameParams.getTask(t);
        if(!task.isCommited())
        {
          //cannot schedule in the past
          for(i=1;i<=currentSlot;i++)
          {
            out.write("fix x["+t+", "+i+"]:=0;\n");
          }
        }
      }
    }

    //cannot buy any resources for the past
    //only in phase two
    for(r=1;r<=numResources;r++)
    {
      for(s=1;s<=currentSlot;s++)
      {
        out.write("fix buy["+r+","+s+"]:=0;\n");
      }
    }

    //fix any commited tasks
    out.write("## fix commited tasks\n");
    for(t=1;t<=maxTaskID;t++)
    {
      if(gameParams.hasTask(t))
      {
        mkidsTaskPrefTuple task = gameParams.getTask(t);
        if(task.isCommited())
        {
          // A committed task is pinned to its committed slot and excluded from all other slots.
          for(i=1;i<=numSlots;i++)
          {
            if(i==task.getCommitedSlot())
            {
              out.write("fix x["+t+", "+i+"]:=1;\n");
            }
            else
            {
              out.write("fix x["+t+", "+i+"]:=0;\n");
            }
          }
        }
      }
    } //end task for-loop
  }

  protected void getPlan(String strTag,int[] plan)
  {
    //read in the plan
    String strFileName = "mkids_p_"+strTag+".alloc";

    File file = new File(m_optDir+"/"+strFileName);
    // A missing or unreadable .alloc file ends the whole process.
    if(!file.canRead())
    {
      log(1,"mkidsMARGAgent::getPlan: cannot read "+strFileName+": "+file.getAbsolutePath());
      System.exit(1);
    }
    BufferedReader in;
    FileReader     fr;
    String line;
    int cnt;

    try
    {
      fr = new FileReader(file);
      in = new BufferedReader(fr);

      // skip the utility value
      cnt=1;
      // Discard the utility line.
      line = in.readLine();
      // The n-th line after the utility becomes plan[n]. The lines must therefore come in task ID
      // order starting at 1, and plan must be longer than the number of lines.
      while((line = in.readLine())!= null)
      {
        plan[cnt] = Integer.parseInt(line);
        cnt++;
      }

      fr.close();
    }
    catch (FileNotFoundException e)
    {
      log(1,"mkidsMARGAgent::getPlan: cannot find "+strFileName);

      e.printStackTrace();
      System.exit(1);
    }
    catch (IOException e)
    {
        log(1,"mkidsMARGAgent::getPlan: error reading "+strFileName);
      e.printStackTrace();
      System.exit(1);
    }
  }

  protected int getScore(String strTag)
  {
    int ret=0;

    //read in the score
    String strFileName = "mkids_p_"+strTag+".alloc";

    File file = new File(m_optDir+"/"+strFileName);

    if(!file.canRead())
    {
        log(1,"mkidsMARGAgent::getScore: cannot read "+strFileName+": "+file.getAbsolutePath());
        System.exit(1);
    }

    BufferedReader in;
    FileReader     fr;
    String line;

    try
    {
      fr = new FileReader(file);
      in = new BufferedReader(fr);

      // get utility value
      line = in.readLine();
      ret = Integer.parseInt(line);
      fr.close();
    }
    catch (FileNotFoundException e)
    {
        log(1,"mkidsMARGAgent::getScore: cannot find "+strFileName);
        e.printStackTrace();
        System.exit(1);
    }
    catch (IOException e)
    {
        log(1,"mkidsMARGAgent::getScore: error reading "+strFileName);
      e.printStackTrace();
      System.exit(1);
    }

    return ret;
  }

  public static void main(String[] args)
  {
    // Exactly four arguments are required, and any other count prints the usage and exits.
    if(args.length!=4)
    {
      System.out.println("usage: ab3d.games.mkids.mkidsMARGAgent <host> <port> <user name> <password>");
      System.exit(0);
    }

    mkidsMARGAgent agent = new mkidsMARGAgent();

    try
    {
      Log log = new Log(3, "../logs",
                        "mkidsMARGagent_%.log", true);
      log.setEcho(true);
      agent.loadConfig("agent.conf");
      agent.setup(args[0],Integer.parseInt(args[1]),args[2],args[3],log);
      agent.run();
    }
    catch (Exception e)
    {
      System.out.println("Something funny happened...");
      e.printStackTrace();
    }
  }

}
