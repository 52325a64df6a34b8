/*
 * Trading agent that logs in to a game, loads its parameters, then loops until the game ends,
 * refreshing quotes and dynamic tasks about every seven seconds. In phase one it withdraws its
 * bids, updates holdings, asks an AMPL optimizer which slot each task should run in, and bids each
 * task's value spread evenly over the resource units it needs in that slot. In phase two it
 * replans near each slot boundary and commits tasks planned for the next slot once their resources
 * and parent task are in place. The optimizer is driven through files in m_optDir: writeData
 * builds a .data file, writeRun builds a .run file, runAMPL runs the solver, and getPlan or
 * getScore parse the resulting .alloc file. State such as holding, bidPrice, askPrice, aucID and
 * gameParams is inherited from mkidsAgent and shared by all of these steps.
 */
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

public class mkidsMARGAgentNoCDA extends mkidsAgent implements Runnable {
    public mkidsMARGAgentNoCDA()
    {}

    public void stop() {

    }

    /**
     * Runs the agent's whole life on the calling thread. It retries nextGame every 2 seconds until
     * it succeeds, gives up if the game ID is null or -1, loads the parameters, then waits for the
     * start time and runs rounds until the game ends.
     */
    public void run()
    {
		String strTag;
		long time1, gameEndTime, currentSlot;
		boolean bPhaseTwo;

		// do login
		while (!nextGame())
		{
			log.log(2, "mkidsMARGAgentNoCDA::run: Can't get nextGame...");
			MySystem.sleep(2);
		}

		// Get game ID
		if (gameID == null || gameID.intValue() == -1)
		{
			log.log(1, "mkidsMARGAgentNoCDA::run: bad game ID value " + gameID);
			return;
		}
		// The tag names the log file and every optimizer file, which keeps the files of different
		// games or agents apart in the shared directory.
		strTag = gameID + "_" + agentName;

		// rebuild Log file
		try
		{
			// LOG_LEVEL defaults to 3. LOG_ECHO defaults to 1, which turns echo on; any other
			// value turns it off. If the new Log cannot be built, the stack trace is printed and
			// the earlier log stays in use.
			int logLevel = Integer.parseInt(m_props.getProperty("LOG_LEVEL", "3"));
			log = new Log(logLevel, "../logs", "mkidsMARGAgentNoCDA_" + strTag + ".log", true);
            int n = Integer.parseInt(m_props.getProperty("LOG_ECHO", "1"));
			if (n==1) log.setEcho(true);
			else   log.setEcho(false);
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		// Get world model
		while (!readParams());

		// Get initial last transaction ID
		do
		{
			// The loop ends only when the ID is non-null and commandStatus is 0. The ID is reset
			// to null so that a non-null value with a failed status still retries after one
			// second.
			lastTransID = getInitialLastTransID();
			if (lastTransID == null || commandStatus != 0)
			{
				log.log(2, "mkidsMARGAgentNoCDA::run: Can't get initial last trans id, retrying....");
				lastTransID = null;
				sleepFor(1000);
			}
		} while (lastTransID == null || commandStatus != 0);

		// wait for start
		log.log(2, "mkidsMARGAgentNoCDA::run: waiting for game to begin: " +
			        getStartTime().longValue());
		sleep(getStartTime().longValue());
		// Phase one ends phaseOneEndTime after the start. For example, a start of 1000 with a
		// phaseOneEndTime of 60000 gives time1 = 61000.
		time1 = getStartTime().longValue() + phaseOneEndTime;
		gameEndTime = getStartTime().longValue() + gameLen;

		// loop
		log.log(2, "mkidsMARGAgentNoCDA::run: Beginning main agent loop");
		bPhaseTwo = false;
		// Each round does its work and then sleeps 7 seconds, so the last round can begin just
		// before gameEndTime and finish after it.
		while (now().longValue() <= gameEndTime)
		{
			// Are we in Phase Two yet?
			if (!bPhaseTwo && now().longValue() > time1)
			{
				// The flag is latched: once phase two begins, the agent never returns to phase-one
				// bidding.
				bPhaseTwo = true;
				log.log(2, "mkidsMARGAgentNoCDA::run: Beginning phase two: " +
					now().longValue());
			}

			// Update Prices
			currentSlot = getCurrentSlot();
			// All per-resource and per-slot arrays are indexed from 1, so index 0 is never logged
			// or read here.
			updateQuotes((int) currentSlot);
			for (int r = 1; r <= numResources; r++)
				for (int s = 1; s <= numSlots; s++)
					log.log(2, "mkidsMARGAgentNoCDA::run: price (type/slot/price): " +
							r + "/" + s + "/" + askPrice[r][s]);

			// Corrupted dynamic task XML is only logged. The round continues with whatever tasks
			// gameParams already holds.
			try
			{
				// update our dynamic tasks
				gameParams.updateDynamicTasks(getDynamicTasks());
			} catch (InvalidXMLException e)
			{
				log.log(1, "mkidsMARGAgentNoCDA::run: Corrupted dynamic task XML.");
				e.printStackTrace();
			}

			if (bPhaseTwo)
				phaseTwoBidding(strTag);
			else
				phaseOneBidding(strTag);
			// time mgt
			try
			{
				// An interrupt is swallowed, so the loop simply starts its next round early.
				Thread.sleep(7000); // sleep 7 secs
			} catch (InterruptedException e)
			{
			}
		}

		// that's all
		log.log(2, "mkidsMARGAgentNoCDA::run: exiting");
		return;
	}

    /**
     * Rebuilds every phase-one bid from scratch each round: it withdraws all bids, refreshes
     * holdings, plans with slot -1 so no slot is treated as passed and no purchase is forbidden,
     * then bids per planned slot.
     */
    private void phaseOneBidding(String strTag)
    {
		int t,r,s;

		// withdraw all bids
		log.log(2, "mkidsMARGAgentNoCDA::phaseOneBidding: withdraw all bids");
		// A failed withdrawal is only logged, and the agent bids again in that auction anyway.
		for (r = 1; r <= numResources; r++)
			for (s = 1; s <= numSlots; s++)
				if (!withdrawBid(new Integer(aucID[r][s])))
					log.log(1, "mkidsMARGAgentNoCDA::phaseOneBidding: no bid retracting!");

		// get new transactions (update holding)
		log.log(2, "mkidsMARGAgentNoCDA::phaseOneBidding: Getting new transactions");
		updateHolding(getNewTransactions());
        for (r = 1; r <= numResources; r++)
			for (s = 1; s <= numSlots; s++)
				log.log(2, "mkidsMARGAgentNoCDA::phaseOneBidding: holding (type/slot/qty): " +
							r + "/" + s + "/" + holding[r][s]);

		// get list of tasks
		log.log(2, "mkidsMARGAgentNoCDA::phaseOneBidding: Generating task plans");
		// Index 0 is unused. A task's entry is the sum of x[t,p]*p, so a value of 0 means the
		// optimizer scheduled the task in no period.
		int[] taskPlan = new int[gameParams.getMaxTaskID() + 1]; // in AMPL, task no. starts from 1
		generateTaskPlan(-1, strTag, taskPlan);

		// debug, dump taskPlan
		for (t = 1; t <= gameParams.getMaxTaskID(); t++)
			if (gameParams.hasTask(t))
				log.log(2, "mkidsMARGAgentNoCDA::phaseOneBidding: Plan for task: " + t +
					" - slot " + taskPlan[t]);

		// generate bid based on plan
		log.log(2, "mkidsMARGAgentNoCDA::phaseOneBidding: Generating bids");
		// Each map is keyed by price and holds the quantity wanted at that price. The price-0,
		// quantity-0 entry gives every auction a non-empty map even when no task is planned for
		// it.
		HashMap[][] bid = new HashMap[numResources+1][numSlots+1];
		for (r = 1; r <= numResources; r++)
			for (s = 1; s <= numSlots; s++)
			{
				bid[r][s] = new HashMap();
				bid[r][s].put(new Integer(0),new Integer(0));
			}
		for (t = 1; t <= gameParams.getMaxTaskID(); t++)
		{
			if (!gameParams.hasTask(t)) continue;
			mkidsTaskPrefTuple task = gameParams.getTask(t);
			int totalQty = 0;
			for (r = 1; r <= numResources; r++)
				totalQty += task.getRequiredResources(r);

			if (totalQty > 0)
			{
				// The task value is split evenly by integer division over all units it needs. For
				// example, a value of 100 with 3 units gives 33 per unit, and every resource of
				// the task is bid at that same price.
				int avg = task.getValue() / totalQty;
				for (r = 1; r <= numResources; r++)
				{
					Integer p = new Integer(avg);
					// Tasks with plan 0 contribute nothing. A resource the task does not need
					// still adds quantity 0 at price p in the planned slot.
					if (taskPlan[t] > 0)
					{
						// Tasks planned in the same slot with the same per-unit price add their
						// quantities into one entry.
						if (bid[r][taskPlan[t]].containsKey(p))
						{
							Integer oldQty  = (Integer) bid[r][taskPlan[t]].get(p);
							bid[r][taskPlan[t]].put(p, new Integer(task.getRequiredResources(r) + oldQty.intValue()));
						}
						else
						{
							bid[r][taskPlan[t]].put(p, new Integer(task.getRequiredResources(r)));
						}
					}
				}
			}
		}

		// submit bid
		log.log(2, "mkidsMARGAgentNoCDA::phaseOneBidding: Submitting bids");
		doBidding(bid, 0);

		// done
	}

    /**
     * Phase-two slots are msPerSlot long and start at phaseOneEndTime; the first msPerSlot of
     * phase two counts as slot 0. For example, with phaseOneEndTime 60000 and msPerSlot 30000, an
     * elapsed time of 130000 gives currentSlot = 1 + 40000/30000 = 2 and a slack of 150000 -
     * 130000 = 20000 ms, so the agent replans.
     */
    private void phaseTwoBidding(String strTag)
    {
		int t,s,r;
		long elapsedTime, currentSlot, slack;

		elapsedTime = now().longValue() - startTime.longValue();
		if (elapsedTime > phaseOneEndTime + msPerSlot)
			currentSlot = 1 + (elapsedTime - phaseOneEndTime - msPerSlot) / msPerSlot;
		else currentSlot = 0;

		// get new transactions (update holding)
		log.log(2, "mkidsMARGAgentNoCDA::phaseTwoBidding: Getting new transactions");
		updateHolding(getNewTransactions());
        for (r = 1; r <= numResources; r++)
			for (s = 1; s <= numSlots; s++)
				log.log(2, "mkidsMARGAgentNoCDA::phaseTwoBidding: holding (type/slot/qty): " +
							r + "/" + s + "/" + holding[r][s]);

		// generate plan if less than 25 seconds slack else skip crunch to avoid timeout
		slack = (currentSlot * msPerSlot) + phaseOneEndTime + msPerSlot - elapsedTime;
		
		// Slack is the time left before currentSlot advances. Planning runs only in the last 25
		// seconds before that boundary; at an elapsed time of 125000 in the example above, the
		// slack is exactly 25000 and planning is skipped.
		if (slack < 25000) // 25 secs
		{
			log.log(2, "mkidsMARGAgentNoCDA::phaseTwoBidding: Generating task plans");
			int[] taskPlan = new int[gameParams.getMaxTaskID() + 1]; // in AMPL, task no. starts from 1
			// Passing the current slot fixes out the slots already passed and forbids buying in
			// the next slot, so the plan for that slot relies only on units already held.
			generateTaskPlan((int) currentSlot, strTag, taskPlan);
			// debug, dump taskPlan
			for (t = 1; t <= gameParams.getMaxTaskID(); t++)
				if (gameParams.hasTask(t))
					log.log(2, "mkidsMARGAgentNoCDA::phaseTwoBidding: Plan for task: " + t +
						" - slot " + taskPlan[t]);

			for (t = 1; t <= gameParams.getMaxTaskID(); t++)
			{
				// Only uncommitted tasks planned for the very next slot are candidates. Every
				// failed check is logged, and a task is committed only if its parent is committed
				// and it holds enough of every resource in that slot.
				if (gameParams.hasTask(t) && (taskPlan[t] == currentSlot+1) &&
											 !gameParams.getTask(t).isCommited())
				{
					boolean ok = true;
					mkidsTaskPrefTuple tp = gameParams.getTask(t);

					// check if parent task is commited
					if (tp.getRequiredTask() > 0)
					{
						mkidsTaskPrefTuple ptp = gameParams.getTask(tp.getRequiredTask());
						if (!ptp.isCommited())
						{
							ok = false;
							log.log(2, "mkidsMARGAgentNoCDA::phaseTwoBidding: Cannot commit task " + t +
								" at slot" + taskPlan[t] + ". Parent task " + ptp.getTaskID() + " is not commited first.");
						}
					}

					for (r = 1; r <= numResources; r++)
						if (holding[r][taskPlan[t]] < tp.getRequiredResources(r))
						{
							ok = false;
							log.log(2, "mkidsMARGAgentNoCDA::phaseTwoBidding: Cannot commit task " + t +
								" at slot" + taskPlan[t] + ". Resource " + r +
								" required: " + tp.getRequiredResources(r) + ", have: " + holding[r][taskPlan[t]]);
						}

					if (ok)
						commitTask(t, taskPlan[t], false);
				}
			}
		}
	}

    /**
     * Writes the data file, forbids purchases in slot currentSlot+1 when that slot exists, writes
     * the run file, solves, and reads the plan into taskPlan. Any exception is printed, and
     * taskPlan keeps whatever it already held, which is zeros for a fresh array.
     */
    private void generateTaskPlan(int currentSlot, String strTag,int[] taskPlan)
    {
		try
		{
			FileWriter out = new FileWriter(new File(m_optDir + "/mkids_p_" + strTag + ".data"));
			writeData(out,currentSlot,holding);

			// forbid buying in the next slot
			out.write("# (current+1) cannot buy\n");
			if (currentSlot >= 0 && currentSlot < numSlots)
				for (int r = 1; r <= numResources; r++)
					out.write("fix buy[" + r + "," + (currentSlot + 1) + "]:=0;\n");
			out.close();

			// generate run file
		    out = new FileWriter(new File(m_optDir + "/mkids_p_" + strTag + ".run"));
			writeRun(out,strTag);
			out.close();

			runAMPL(strTag);
			getPlan(strTag,taskPlan);
        } catch (Exception e) {e.printStackTrace();}
	}

    /**
     * Measures marginal values for every later slot and every resource. It first solves with
     * buying of that resource in that slot fixed at 0, then solves again with one unit more and
     * one unit fewer held. For example, a base utility of 500, 530 with one more unit and 480 with
     * one fewer gives a quantity of 1 at price 30 and a quantity of -1 at price 20.
     */
    private void generateBid(int currentSlot, String strTag,HashMap[][] bid)
    {
		FileWriter out;
		String strFilename = m_optDir + "/mkids_p_" + strTag + ".data";

		for (int r = 1; r <= numResources; r++)
			for (int s = 1; s <= numSlots; s++)
			{
				bid[r][s] = new HashMap();
				bid[r][s].put(new Integer(0),new Integer(0));
			}

		try
		{
			// The run file names only the data file, so writing it once serves every solve in the
			// loop below.
			out = new FileWriter(new File(m_optDir + "/mkids_p_" + strTag + ".run"));
			writeRun(out,strTag);
			out.close();

			// marg
			int[][] tmp_holding = new int[numResources+1][numSlots+1];
			arrayCopy(holding,tmp_holding);
			for (int s = currentSlot + 1; s <= numSlots; s++)
				for (int r = 1; r <= numResources; r++)
				{
					// compute diff of buy
					out = new FileWriter(new File(strFilename));
					writeData(out,currentSlot,holding);

					// fill forbidden
					out.write("# marg fixing\n");
					out.write("fix buy[" + r + "," + s + "]:=0;\n");
					out.close();

					// run ampl
					runAMPL(strTag);
					int baseScore = getScore(strTag);

					// +1
					if (tmp_holding[r][s] < resourcesCap)
					{
						tmp_holding[r][s]++;

						out = new FileWriter(new File(strFilename));
						writeData(out, currentSlot, tmp_holding);

						// fill forbidden
						out.write("# marg fixing\n");
						out.write("fix buy[" + r + "," + s + "]:=0;\n");
						out.close();

						// run ampl
						runAMPL(strTag);

						// get score
						int score = getScore(strTag);
						log.log(2, "mkidsMARGAgentNoCDA::generateBid: +1 value for (" + r + "," + s + ") (base/now): " + baseScore + "/" + score);
						int diff = score - baseScore;
						if (diff > 0)
						{
							log.log(2, "mkidsMARGAgentNoCDA::generateBid: marg (res/slot/qty/val): " + r + "/" + s + "/+1/" + diff);
							Integer p = new Integer(diff);
							if (bid[r][s].containsKey(p))
							{
								Integer oldQty  = (Integer) bid[r][s].get(p);
								bid[r][s].put(p, new Integer(1 + oldQty.intValue()));
							}
							else
							{
								bid[r][s].put(p, new Integer(1));
							}
						}
						tmp_holding[r][s]--;
					}

					// -1
					if (tmp_holding[r][s] > 0)
					{
						tmp_holding[r][s]--;

						out = new FileWriter(new File(strFilename));
						writeData(out, currentSlot, tmp_holding);

						// fill forbidden
						out.write("# marg fixing\n");
						out.write("fix buy[" + r + "," + s + "]:=0;\n");
						out.close();

						// run ampl
						runAMPL(strTag);

						// get score
						int score = getScore(strTag);
						log.log(2, "mkidsMARGAgentNoCDA::generateBid: -1 value for (" + r + "," + s + ") (base/now): " + baseScore + "/" + score);
						int diff = baseScore - score;
						if (diff > 0)
						{
							log.log(2, "mkidsMARGAgentNoCDA::generateBid: MARG (res/slot/qty/val): " + r + "/" + s + "/-1/" + diff);

							Integer p = new Integer(diff);
							if (bid[r][s].containsKey(p))
							{
								Integer oldQty  = (Integer) bid[r][s].get(p);
								bid[r][s].put(p, new Integer(-1 + oldQty.intValue()));
							}
							else
							{
								bid[r][s].put(p, new Integer(-1));
							}
						}
						tmp_holding[r][s]++;
					}
				}
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Copies element by element over the shape of s, so each row of t must be at least as long as
     * the matching row of s.
     */
    private void arrayCopy(int[][] s, int[][] t)
    {
        for (int i=0; i<s.length; i++)
            for (int j=0; j<s[i].length; j++)
                t[i][j] = s[i][j];
    }

    /**
     * The solver runs with m_optDir as its working directory so the relative file names in the run
     * file resolve there. waitFor blocks until it exits, so the .alloc file is complete before it
     * is read. Errors are only printed, in which case an older .alloc file may be read.
     */
    private void runAMPL(String strTag)
    {
		String cmd = m_optDir + "/ampl_student mkids_p_" + strTag + ".run";
		try
		{
			Process ampl_proc = Exec.start(cmd, new File(m_optDir));
			ampl_proc.waitFor();
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * The order of the output lines matters to the readers: the utility comes first, then one line
     * per task in the order of Tasks, holding the period chosen for that task, or 0 if none was
     * chosen.
     */
    private void writeRun(FileWriter out,String strTag) throws IOException
    {
		out.write("option solver cplex_student;\n");
		out.write("model mkids_p.model;\n");
		out.write("data mkids_p_" + strTag + ".data;\n");
		out.write("solve;\n");
		out.write("printf \"%d\\n\", utility > mkids_p_" + strTag + ".alloc;\n");
		out.write("for {t in Tasks} { printf \"%d\\n\", sum{p in Periods}(x[t, p]*p) > mkids_p_" + strTag + ".alloc; }\n");
    }

    /**
     * Writes AMPL data for tasks 1 to maxTaskID. Missing task IDs get defaults (deadline numSlots,
     * value 0, dependency 0, zero requirements) so every index is defined. The fix statements that
     * follow encode the slot 0 rules, passed slots and commitments.
     */
    private void writeData(FileWriter out,int currentSlot,int[][] h) throws IOException
    {
		int r,s,t,i;
		
		out.write("data;\n");
		out.write("param Holdings\n");
		for (r = 1; r <= numResources; r++)
		{
			for (s = 1; s <= numSlots; s++)
				out.write("[" + r + "," + s + "] " + h[r][s] + " ");
			out.write("\n");
		}
		out.write(";\n\n");

		int maxTaskID = gameParams.getMaxTaskID();

		out.write("param numPeriods " + numSlots + ";\n");
		out.write("param numResources " + numResources + ";\n");
		out.write("param numTasks " + gameParams.getMaxTaskID() + ";\n");

		// bid prices
		out.write("param Price\n");
		for (r = 1; r <= numResources; r++)
		{
			for (s = 1; s <= numSlots; s++)
				out.write("[" + r + "," + s + "] " + bidPrice[r][s] + " ");
			out.write("\n");
		}
		out.write(";\n\n");

		// deadline, default to numSlots, value, default to 0, dep, default to 0
		out.write("param Deadline\n");
		for (t = 1; t <= maxTaskID; t++)
		{
			if (gameParams.hasTask(t))
			{
				mkidsTaskPrefTuple task = gameParams.getTask(t);
				out.write("[" + t + "] " + (task.getDeadline()) + " ");
			}
			else
				out.write("[" + t + "] " + (numSlots) + " ");
		}
		out.write(";\n\n");

		out.write("param Value\n");
		for (t = 1; t <= maxTaskID; t++)
		{
			if (gameParams.hasTask(t))
			{
				mkidsTaskPrefTuple task = gameParams.getTask(t);
				out.write("[" + t + "] " + (task.getValue()) + " ");
			}
			else
				out.write("[" + t + "] 0 ");
		}
		out.write(";\n\n");

		out.write("param Dep\n");
		for (t = 1; t <= maxTaskID; t++)
		{
			if (gameParams.hasTask(t))
			{
				mkidsTaskPrefTuple task = gameParams.getTask(t);
				// A negative required-task ID becomes 0, which points at task 0, the task pinned
				// to run in every slot below.
				long dep = task.getRequiredTask();
				if (dep < 0)
					dep = 0;
				out.write("[" + t + "] " + dep + " ");
			}
			else
				out.write("[" + t + "] 0 ");
		}
		out.write(";\n\n");

		out.write("param Req\n");
		for (t = 1; t <= maxTaskID; t++)
		{
			if (gameParams.hasTask(t))
			{
				mkidsTaskPrefTuple task = gameParams.getTask(t);
				for (r = 1; r <= numResources; r++)
					out.write("[" + t + "," + r + "] " + (task.getRequiredResources(r)) + " ");
			}
			else
				for (r = 1; r <= numResources; r++)
					out.write("[" + t + "," + r + "] 0 ");
			out.write("\n");
		}
		out.write(";\n\n");

		// fix task 0
		for (i = 0; i <= numSlots; i++)
			out.write("fix x[0, " + i + "]:=1;\n");

		// real tasks cannot run at slot 0
		for (t = 1; t <= maxTaskID; t++)
			if (gameParams.hasTask(t))
			{
				// Real tasks never run in slot 0, which is reserved for task 0.
				out.write("fix x[" + t + ",0]:=0;\n");
			}

		// fix spent tasks (those that cannot run at this leg)
		for (t = 1; t <= maxTaskID; t++)
			if (gameParams.hasTask(t))
			{
				mkidsTaskPrefTuple task = gameParams.getTask(t);
				// Uncommitted tasks are kept out of slots 1 to currentSlot, which have passed.
				// With a currentSlot of -1 or 0, nothing is fixed here.
				if (!task.isCommited())
					for (i = 1; i <= currentSlot; i++)
						out.write("fix x[" + t + ", " + i + "]:=0;\n");
			}

		// fix old or zero buys
		for (r = 1; r <= numResources; r++)
			for (s = 1; s <= currentSlot; s++)
				out.write("fix buy[" + r + "," + s + "]:=0;\n");

		// fix commited tasks
		out.write("## fix commited tasks\n");
		for (t = 1; t <= maxTaskID; t++)
			if (gameParams.hasTask(t))
			{
				mkidsTaskPrefTuple task = gameParams.getTask(t);
				if (task.isCommited())
					for (i = 1; i <= numSlots; i++)
					{
						// A committed task is pinned to its committed slot and excluded from every
						// other slot.
						if (i == task.getCommitedSlot())
							out.write("fix x[" + t + ", " + i + "]:=1;\n");
						else
							out.write("fix x[" + t + ", " + i + "]:=0;\n");
					}
			}
    }
	
	/**
	 * Skips the utility line, then stores line k+1 of the file in plan[k]. An unreadable file or a
	 * read error ends the process. A non-numeric line throws NumberFormatException, which reaches
	 * the catch in generateTaskPlan.
	 */
	protected void getPlan(String strTag,int[] plan)
	{
		String strFileName = "mkids_p_" + strTag + ".alloc";
		File file = new File(m_optDir + "/" + strFileName);
		if (!file.canRead())
		{
			log(1, "mkidsMARGAgentNoCDA::getPlan: cannot read " + strFileName +
				": " + file.getAbsolutePath());
			System.exit(1);
		}

		try
		{
			int cnt = 1;
			FileReader fr = new FileReader(file);
			BufferedReader in = new BufferedReader(fr);
			String line;

			// read first line (utility) and ignore it
			line = in.readLine();

			while ((line = in.readLine()) != null)
			{
				plan[cnt] = Integer.parseInt(line);
				cnt++;
			}
			fr.close();
		} catch (FileNotFoundException e)
		{
			log(1, "mkidsMARGAgentNoCDA::getPlan: cannot find " + strFileName);
			e.printStackTrace();
			System.exit(1);
		} catch (IOException e)
		{
			log(1, "mkidsMARGAgentNoCDA::getPlan: error reading " + strFileName);
			e.printStackTrace();
			System.exit(1);
		}
    }	
	
    /**
     * Returns only the first line, the utility printed after the solve. Like getPlan, it ends the
     * process if the file cannot be read.
     */
    protected int getScore(String strTag)
	{
		int ret = 0;

		// read in alloc file
		String strFileName = "mkids_p_" + strTag + ".alloc";
		File file = new File(m_optDir + "/" + strFileName);
		if (!file.canRead())
		{
			log(1, "mkidsMARGAgentNoCDA::getScore: cannot read " + strFileName +
				": " + file.getAbsolutePath());
			System.exit(1);
		}

		try
		{
			FileReader fr = new FileReader(file);
			BufferedReader in = new BufferedReader(fr);
			String line;

			// read in util first
			line = in.readLine();
			ret = Integer.parseInt(line);

			fr.close();
		} catch (FileNotFoundException e)
		{
			log(1, "mkidsMARGAgentNoCDA::getScore: cannot find " + strFileName);
			e.printStackTrace();
			System.exit(1);
		} catch (IOException e)
		{
			log(1, "mkidsMARGAgentNoCDA::getScore: error reading " + strFileName);
			e.printStackTrace();
			System.exit(1);
		}
		return ret;
	}

    /**
     * Needs exactly four arguments (host, port, user name, password); otherwise it prints the
     * usage and exits with status 0. It loads agent.conf before setup and runs the agent on the
     * main thread.
     */
    public static void main(String args[])
    {

        if (args.length != 4) {
            System.out.println("usage: ab3d.games.mkids.mkidsMARGAgentNoCDA <host> <port> <user name> <password>");
            System.exit(0);
        }

        mkidsMARGAgentNoCDA agent = new mkidsMARGAgentNoCDA();
        try {
            Log log = new Log(3,"../logs", "mkidsMARGagent_%.log", true);
            log.setEcho(true);

            agent.loadConfig("agent.conf");
            agent.setup(args[0], Integer.parseInt(args[1]), args[2], args[3],log);
            agent.run();
        }
        catch (Exception e) {
            System.out.println("Something funny happened...");
            e.printStackTrace();
        }


    }
}
