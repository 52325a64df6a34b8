/*
 * Writes an AMPL-style data section with per-slot resource holdings and reads a per-task
 * allocation file produced by an external optimizer. The agent runs as a Runnable whose `run` only
 * logs its start and exit, and `stop` and `generateTaskPlan` have empty bodies. `writeData` takes
 * its holdings from the inherited `holding` array and its task count from `gameParams`.
 */
package ab3d.games.mkids;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

public class mkidsRHOAgent extends mkidsAgent implements Runnable {

	public mkidsRHOAgent() {}

	public void stop() {

	}

	public void run() {
		log.log(2, "mkidsRHOAgent::run: starting");
		
		log.log(2, "mkidsRHOAgent::run: exiting");
	}

	private void generateTaskPlan(int[] taskPlan, HashMap[][] bid, int currentSlot) {}

	/**
	 * Emits the `Holdings` table as `[resource,slot] value` pairs with both indices starting at 1,
	 * one resource per line, followed by constant period and resource counts and the task count.
	 */
	private void writeData(FileWriter out, int currentSlot) throws IOException
	{
		out.write("data;\n");

		// holdings for each slot
		out.write("param Holdings\n");
		for(int r=1; r <= mkidsConstant.numResources; r++)
		{
			for(int s=1; s <= mkidsConstant.numSlots; s++)
			{
				out.write("["+r+","+s+"] "+holding[r][s]+" ");
			}
			out.write("\n");
		}
		out.write(";\n\n");

		// parameters
		out.write("param numPeriods 5;\n");
		out.write("param numResources 4;\n");
		out.write("param numTasks "+gameParams.getMaxTaskID()+";\n");

		// task parameters
		out.write("param Deadline\n");
	}

	/**
	 * Parses one integer per line of `mkids_rh.alloc` under `m_optDir` into an array of `numTasks`
	 * entries in file order; fewer lines leave the remaining entries at 0, and an unreadable file
	 * or read error ends the process.
	 */
	protected int[] getAlloc(int numTasks)
	{
		int[] ret = new int[numTasks];

		File file = new File(m_optDir+"/mkids_rh.alloc");
		if (!file.canRead())
		{
			log(1, "mkidsRollingHorizonGlobalSolver::getAlloc: cannot read mkids_rh.alloc"
				+": "+file.getAbsolutePath());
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
}
