/*
 * Replays a game log, merges every agent's tasks and holdings into one global problem, and solves
 * it slot by slot through the external AMPL optimizer. On each of five passes, `solve` writes a
 * data file and a run script into `m_scorerDir`, runs `ampl_student`, reads back one period per
 * task and commits only the tasks placed in the next period. Committed tasks are fixed in every
 * later data file, so each pass re-optimizes only the still-open tasks. The `mode` argument
 * changes only the task values handed to the optimizer; the final score sums the unchanged values
 * of the committed tasks.
 */
package ab3d.games.mkids;

import ab3d.util.Exec;
import ab3d.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

public class mkidsRollingHorizonGlobalSolver extends mkidsScorer {

	/**
	 * Concatenates each agent's tasks in `m_agent` order, looked up by the string ids "1" through
	 * static plus dynamic count. Required-task ids are local to an agent, so they are shifted by
	 * `base`, the number of tasks already added; with 10 tasks per agent, the second agent's
	 * requirement 3 becomes 13, which is that task's 1-based position and matches the ids
	 * `writeData` assigns. Non-positive requirements become 0, and the tuples in `m_prefs` are
	 * changed in place.
	 */
	private ArrayList combineTask() {
        int i, base, t;
        String agent;
        mkidsTaskPrefTuple task;
        HashMap taskList;

        ArrayList allTasks = new ArrayList();
        for(i=0; i<m_agent.size(); i++){
            base = allTasks.size();
            agent = (String) m_agent.get(i);
            taskList = (HashMap) m_prefs.get(agent);
            for(t=1; t<=m_numStaticTasks+m_numDynamicTasks; t++){
                task = (mkidsTaskPrefTuple)taskList.get(String.valueOf(t));
                if(task.getRequiredTask() > 0)
                    task.setRequiredTask(base+task.getRequiredTask());
                else
                    task.setRequiredTask(0);
                allTasks.add(task);
            }
        }

        return allTasks;
   }

    /**
     * Adds every agent's holding into a fresh `mkidsAgentHolding` cell by cell over resources and
     * slots, both indexed from 1.
     */
    private mkidsAgentHolding combineHolding() {
        int i, r, s;
        String agent;
        mkidsAgentHolding totalHolding, ah;

        totalHolding = new mkidsAgentHolding();
        for(i=0; i<m_agent.size(); i++){
            agent = (String) m_agent.get(i);
            ah = (mkidsAgentHolding)m_holdings.get(agent);
            for(r=1; r<=mkidsConstant.numResources; r++){
                for( s=1; s<=mkidsConstant.numSlots; s++){
                    totalHolding.setHolding(r, s, totalHolding.getHolding(r,s)+ah.getHolding(r, s));
                }
            }
        }

        return totalHolding;

    }

   /**
    * Returns -1 if the log cannot be read, if the optimizer exits with a nonzero status or is
    * interrupted, or if writing the files fails; otherwise it prints the score and returns 0.
    */
   public int solve(String logFilename, int mode) {
		m_log.setEcho(false);
		
		init();
		
		if (readLog(logFilename) != 0) {
			log(1, "mkidsRollingHorizonGlobalSolver::solve: error reading log file: "+logFilename);
			return -1;
		}

		// print the input data
		System.out.println("<numAgents>"+m_agent.size()+"</numAgents>");
		System.out.println("<numStaticTasks>"+m_numStaticTasks+"</numStaticTasks>");
		System.out.println("<numDynamicTasks>"+m_numDynamicTasks+"</numDynamicTasks>");

		ArrayList allTasks = combineTask();

		// Clears every commit flag before the first pass so that the first data file pins no task
		// to a slot.
		Iterator iterator = allTasks.iterator();
		mkidsTaskPrefTuple task;
		while(iterator.hasNext()) {
            task = (mkidsTaskPrefTuple) iterator.next();
            task.setCommited(false);
        }

		mkidsAgentHolding totalHolding = combineHolding();

        long score = 0;
		// run rolling horizon algorithm
		for (int currentSlot = 0; currentSlot <= 4; currentSlot++)
		{
            // Every pass overwrites the same data and run files, and the optimizer is launched
            // with `m_scorerDir` as its working directory so the relative names in the run script
            // resolve there.
            String strFileName = m_scorerDir+"/mkids_rh.data";
            try {
                FileWriter out = new FileWriter(new File(strFileName));
                writeData(out, allTasks, totalHolding, currentSlot, mode);
			    out.close();
                out = new FileWriter(new File(m_scorerDir+"/mkids_rh.run"));
                writeRun(out);
                out.close();

                // exec the run command
                String cmd = m_scorerDir+"/ampl_student mkids_rh.run";
                try {
                    Process ampl_proc = Exec.start(cmd, new File(m_scorerDir));
                    if (ampl_proc.waitFor() != 0) {
                        log(1, "mkidsRollingHorizonGlobalSolver::solve: the optimizer failed in slot "+currentSlot);
                        return -1;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return -1;
                }
            } catch (Exception e) {
				e.printStackTrace();
				return -1;
            }
            // read the allocation
            int[] commit = getAlloc(allTasks.size());

            // Only placements in period `currentSlot+1` are committed; later placements are
            // discarded and re-decided on the next pass. At `currentSlot` 2, a task placed in
            // period 3 is committed to slot 3, while a task placed in period 4 stays open.
            for(int t=0; t<commit.length; t++){
                if(commit[t] > 0) {
                    task = (mkidsTaskPrefTuple)allTasks.get(t);
                    if(commit[t] == (currentSlot+1) && (!task.isCommited())) {
                        task.setCommitedSlot(commit[t]);
                        task.setCommited(true);
                    }
                }
            }
        }// currentSlot

        // all task have been committed, find total score
        score = 0;
        // Uses `getValue` rather than the perturbed figures written for modes 1–3, so the score
        // reflects true task values.
        Iterator scoreIterator = allTasks.iterator();
        while(scoreIterator.hasNext()) {
            task = (mkidsTaskPrefTuple) scoreIterator.next();
            if(task.isCommited()) {
                score += task.getValue();
            }
        }
        System.out.println("<Score>"+score+"</Score>");
		
		return 0;
	}

	/**
	 * Writes the data file sections in this order: holdings, constants, Deadline, Value, Dep, Req,
	 * and then `fix` statements for the dummy task, committed tasks, past slots and tasks that
	 * have not arrived yet.
	 */
	private void writeData(FileWriter out, ArrayList allTasks, mkidsAgentHolding totalHolding, int currentSlot, int mode) throws IOException {
		out.write("data;\n");

		// holdings for each slot
		out.write("param Holdings\n");
		for(int r=1; r <= mkidsConstant.numResources; r++) {
			for(int s=1; s <= mkidsConstant.numSlots; s++) {
				// Negative combined holdings are written as 0.
				out.write("["+r+","+s+"] "+Math.max(0, totalHolding.getHolding(r,s))+" ");
			}
			out.write("\n");
		}
		out.write(";\n\n");

		// parameters
		out.write("param numPeriods 5;\n");
		out.write("param numResources 4;\n");
		out.write("param numTasks "+allTasks.size()+";\n");

		// task parameters
		out.write("param Deadline\n");
        // Tasks are numbered from 1 in `allTasks` order, with ten entries per line; the same
        // numbering is used by every later section.
        int cnt=1;
        Iterator iterator = allTasks.iterator();
        mkidsTaskPrefTuple task;
        while(iterator.hasNext()) {
            task = (mkidsTaskPrefTuple) iterator.next();
            out.write("["+cnt+"] "+task.getDeadline()+" ");
            if(cnt%10 == 0) out.write("\n");
            cnt++;
        }
		out.write(";\n\n");

        double[] pr = new double[5];
        pr[0] = 1.1; pr[1] = 1.2; pr[2] = 1.3; pr[3]=1.4; pr[4] = 1.5;

        // inflate the bids in pr if in inflate mode
        Random rnd = new Random();

		out.write("param Value\n");
        cnt=1;
        iterator = allTasks.iterator();
        int i;
        while(iterator.hasNext()) {
            task = (mkidsTaskPrefTuple) iterator.next();
            // Selects the multiplier from pr by blocks of ten tasks. Tasks 1 to 10 use pr[0] =
            // 1.1, and tasks past 50 the last.
            i = Math.min((cnt-1)/10, pr.length-1);
            // Mode 0 writes the raw value, mode 1 multiplies by the block multiplier, mode 2
            // multiplies by a random factor in [1.5, 2.5), and mode 3 adds a random amount from 0
            // to 900. Any other mode writes no value entry for the task.
            if(mode == 0)
                out.write("["+cnt+"] "+task.getValue()+" ");
            else if(mode == 1)
                out.write("["+cnt+"] "+Math.round(task.getValue()*pr[i])+" ");
            else if(mode == 2)
                out.write("["+cnt+"] "+Math.round(task.getValue()*(1.5+rnd.nextDouble()))+" ");
            else if(mode == 3) {
                long adjValue = task.getValue() + Math.round(900*rnd.nextDouble());
                out.write("["+cnt+"] "+adjValue+" ");
            }
            if(cnt%10 == 0) out.write("\n");
            cnt++;
        }
		out.write(";\n\n");

		out.write("param Dep\n");
        cnt=1;
        iterator = allTasks.iterator();
        while(iterator.hasNext()) {
            task = (mkidsTaskPrefTuple) iterator.next();
            // These ids already carry the offsets applied in `combineTask`, so they refer to the
            // global task numbering.
            int t = task.getRequiredTask();
            out.write("["+cnt+"] "+t+" ");
            if(cnt%10 == 0) out.write("\n");
            cnt++;
        }
		out.write(";\n\n");

		out.write("param Req\n");
        cnt=1;
        iterator = allTasks.iterator();
        while(iterator.hasNext()) {
            task = (mkidsTaskPrefTuple) iterator.next();
			// One line per task, with the required amount of each resource from 1 to
			// `numResources`.
			for(int r=1; r <= mkidsConstant.numResources; r++) {
				out.write("["+cnt+","+r+"] "+task.getRequiredResources(r)+" ");
			}
			out.write("\n");
            cnt++;
		}
		out.write(";\n\n");

		// fix the dummy task 0 in all periods
		for(i=0; i<=mkidsConstant.numSlots; i++)
			out.write("fix x[0, "+i+"]:=1;\n");

        // no real task is allocated to period 0
        cnt = 1;
        iterator = allTasks.iterator();
        while(iterator.hasNext()) {
            out.write("fix x["+cnt+",0]:=0;\n");
            cnt++;
            iterator.next();
        }

		out.write("## fix commited tasks\n");
        cnt = 1;
        iterator = allTasks.iterator();
        while(iterator.hasNext()) {
            task = (mkidsTaskPrefTuple) iterator.next();
            // A committed task gets 1 in its committed slot and 0 in every other slot, so later
            // solves cannot move it.
            if(task.isCommited()) {
                for(i=1; i<=mkidsConstant.numSlots; i++){
                    if(i == task.getCommitedSlot())
                        out.write("fix x["+cnt+", "+i+"]:=1;\n");
                    else
                        out.write("fix x["+cnt+", "+i+"]:=0;\n");
                }
            }
            cnt++;
        }

		// uncommitted tasks cannot be allocated to slots up to currentSlot
        cnt = 1;
        iterator = allTasks.iterator();
        while(iterator.hasNext()) {
            task = (mkidsTaskPrefTuple) iterator.next();
            // Open tasks are barred from slots 1 through `currentSlot`, which were decided on
            // earlier passes; at `currentSlot` 0 this loop writes nothing.
            if(!task.isCommited()) {
                for(i=1; i<=currentSlot; i++) {
                    out.write("fix x["+cnt+", "+i+"]:=0;\n");
                }
            }
            cnt++;
        }

		out.write("## fix dynamic tasks that have not arrived yet\n");
			// translate time
        cnt = 1;
        iterator = allTasks.iterator();
        long elapsedTime;
        while(iterator.hasNext()) {
            task = (mkidsTaskPrefTuple) iterator.next();
            long arrivalSlot = 0;
            // A non-positive arrival time leaves `arrivalSlot` at 0, so that task is never
            // excluded.
            if(task.getArrivalTime() > 0) {
                elapsedTime = task.getArrivalTime() - m_startTime;
                // Slots span msPerSlot after phase one, offset by two slots. For example, with
                // 120000 for both, elapsed 480000 gives 1 + (480000 - 240000) / 120000 = 3.
                arrivalSlot = 1+(((elapsedTime-m_phaseOneEndTime-m_msPerSlot)/m_msPerSlot));
            }
			// A task that arrives after the current slot is zeroed in every slot for this pass
			// only; it becomes eligible once `currentSlot` reaches its arrival slot.
			if(arrivalSlot > currentSlot) {
                for(i=1; i<=mkidsConstant.numSlots; i++) {
                    out.write("fix x["+cnt+", "+i+"]:=0;\n");
                }
			}
            cnt++;
        }
	}
	
	/**
	 * The script loads `mkids_rh.model` and the data file, solves, and prints the sum of
	 * `x[t,p]*p` for each task (its assigned period, or 0 if it has none), one per line, into
	 * `mkids_rh.alloc`, which `getAlloc` reads back.
	 */
	private void writeRun(FileWriter out) throws IOException
	{
		out.write("option solver cplex_student;\n");
		out.write("model mkids_rh.model;\n");
		out.write("data mkids_rh.data;\n");
		out.write("solve;\n");
		out.write("for {t in Tasks} { printf \"%d\\n\", sum{p in Periods}(x[t, p]*p) > mkids_rh.alloc;  }\n");
	}

	/**
	 * Reads the allocation written by the run script from `m_scorerDir`, one integer per line in
	 * file order; missing lines stay 0, and an unreadable file or read error ends the process.
	 */
	protected int[] getAlloc(int numTasks)
	{
		int[] ret = new int[numTasks];

		File file = new File(m_scorerDir+"/mkids_rh.alloc");
		if (!file.canRead())
		{
			log(1, "mkidsRollingHorizonGlobalSolver::getAlloc: cannot read mkids_rh.alloc: "+file.getAbsolutePath());
			System.exit(1);
		}

		try
		{
			FileReader fr = new FileReader(file);
			BufferedReader in = new BufferedReader(fr);
			String line;
			int cnt=0;
			while ((line = in.readLine()) != null) { ret[cnt] = Integer.parseInt(line); cnt++; }
			fr.close();
		}
		catch (FileNotFoundException e) {
			log(1, "mkidsRollingHorizonGlobalSolver::getAlloc: cannot find mkids_rh.alloc.");
			e.printStackTrace();
			System.exit(1);
		}
		catch (IOException e) {
			log(1, "mkidsRollingHorizonGlobalSolver::getAlloc: error reading mkids_rh.alloc.");
			e.printStackTrace();
			System.exit(1);
		}

		return ret;
	}

	/**
	 * Takes the log path and an integer mode. The log is written to the current directory, and the
	 * scorer directory is "./", so the optimizer binary, the model file and the generated files
	 * must all sit in the working directory.
	 */
	public static void main(String[] args)
   {
		if (args.length != 2) {
			System.out.println("usage: ab3d.games.mkids.mkidsRollingHorizonGlobalSolver <complete path to target ab3d.log> <inflation mode: 0, 1, 2, 3>");
			System.exit(0);
		}
		
		String logFilename = args[0];
		
		mkidsRollingHorizonGlobalSolver solver = new mkidsRollingHorizonGlobalSolver();
		try		{ Log log = new Log(3, "./", "scorer_%.log", true);
					log.setEcho(true);
					solver.setLog(log);
				}
		catch(IOException e) { System.out.println("error allocating log object"); System.exit(1); }
		
		solver.setScorerDir("./");
			
		solver.solve(logFilename, Integer.parseInt(args[1]));
	}
}
