/*
 * Computes a benchmark score from a game log. It pools every agent's tasks and holdings, writes
 * them as an AMPL data file, runs an external solver script and sums the values of the tasks the
 * solver schedules. solve runs the steps in order: readLog, combineTask, combineHolding,
 * writeData, the ampl_student process, then getAlloc. Data passes through m_scorerDir as
 * mkids.data and mkids.alloc. The mode only changes the Value parameter given to the solver, while
 * the printed score uses each task's own value.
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

	public class mkidsStaticGlobalSolver extends mkidsScorer {

		
		/**
		 * Pools tasks agent by agent in m_agent order, using keys "1" to
		 * m_numStaticTasks+m_numDynamicTasks. Adding base, the count already pooled, turns a
		 * prerequisite into its 1-based pooled position: if the first agent has 10 tasks, the
		 * second agent's prerequisite 3 becomes 13. Non-positive prerequisites become 0. The
		 * tuples in m_prefs are changed in place, so a second call would shift them again.
		 */
		private ArrayList  combineTask() {
			ArrayList allTasks = new ArrayList();
		  for (int i=0;i < m_agent.size();++i) {
			  int base = allTasks.size();
			  String agent = (String)m_agent.get(i);
			  HashMap taskList = (HashMap)m_prefs.get(agent);
			  for (int t=1; t<= m_numStaticTasks + m_numDynamicTasks; ++t) {
			  	mkidsTaskPrefTuple task = (mkidsTaskPrefTuple)taskList.get(String.valueOf(t));
			  	if (task.getRequiredTask() > 0)
			  	  task.setRequiredTask(base+task.getRequiredTask());
			  	else task.setRequiredTask(0);
			  	allTasks.add(task);
			  }
		  }
		  return allTasks;
		}
		
		/**
		 * Sums every agent's holding for each resource r and slot s, both counted from 1.
		 */
		private  mkidsAgentHolding combineHolding() {
			mkidsAgentHolding totalHolding = new mkidsAgentHolding();
			for (int i=0;i< m_agent.size(); ++i) {
				String agent = (String)m_agent.get(i);
				mkidsAgentHolding ah = (mkidsAgentHolding)m_holdings.get(agent);
				for (int r=1;r<=mkidsConstant.numResources;++r)
				   for (int s=1;s<=mkidsConstant.numSlots;++s) {
 	               totalHolding.setHolding(r,s,totalHolding.getHolding(r,s)+ah.getHolding(r,s));	  
				   }
			}
			return totalHolding;
		}
		public int solve(String logFilename, int mode) {
        String cmd;
		m_log.setEcho(false);
		init();

		if (readLog(logFilename) != 0) {
			log(1, "mkidsStaticGlobalSolver::solve: error reading log file: "+ logFilename);
			return -1;
		}
		
		ArrayList allTasks = combineTask();
		// Flags are cleared so that only the solver's allocation decides which tasks score.
		Iterator taskIt = allTasks.iterator();
		while(taskIt.hasNext()) {
			mkidsTaskPrefTuple task = (mkidsTaskPrefTuple)taskIt.next();
		    task.setCommited(false);
		}
		mkidsAgentHolding totalHolding = combineHolding(); 
		// setup data file
		String strFileName = m_scorerDir + "/mkids.data";
		try {
			FileWriter out = new FileWriter( new File(strFileName) );

			writeData(out,allTasks, totalHolding,mode);
			out.close();

			// ./ampl_student mkids.run
			
			cmd = m_scorerDir + "/ampl_student mkids.run";
			try {
			    // The script runs in m_scorerDir and is waited for. An interrupt is only printed,
			    // and the allocation is read anyway.
			    Process ampl_proc =
			        Exec.start(cmd, new File(m_scorerDir));

			    ampl_proc.waitFor();
			} catch (InterruptedException e) {
			    e.printStackTrace();
			}
			// commit[t] is the slot read for allTasks entry t. A positive slot commits the task
			// and deducts its required resources from that slot's pooled holding.
			int[] commit = getAlloc(allTasks.size());
			for (int t=0; t< commit.length; ++t) {
				if (commit[t]>0) {
					 mkidsTaskPrefTuple task = (mkidsTaskPrefTuple)allTasks.get(t);
					 if (task.isCommited() == false) {
				           task.setCommitedSlot(commit[t]);
				           task.setCommited(true);
				           for (int r = 1; r<= mkidsConstant.numResources; ++r)
				           totalHolding.setHolding(r, commit[t],totalHolding.getHolding(r, commit[t]) - task.getRequiredResources(r));
					 }
				}
			}
		}  catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		// Sums the real value of each committed task, not the inflated value written for modes 1
		// to 3. Any exception above has already returned -1.
		long score =0;
		Iterator scoreIt = allTasks.iterator();
		while(scoreIt.hasNext()) {
		mkidsTaskPrefTuple task = (mkidsTaskPrefTuple)scoreIt.next();
		if (task.isCommited()) score += task.getValue();
		}
		System.out.println("<Score>"+score+"</Score>");
		return 0;    
		}
			/**
			 * Writes AMPL data. Each param lists [index] value pairs, numbered from 1 in allTasks
			 * order with a break after every tenth entry, and ends with a semicolon. numPeriods
			 * and numResources are written as the literals 5 and 4.
			 */
			private void writeData(FileWriter out, ArrayList allTasks, mkidsAgentHolding totalHolding,int mode) throws IOException {
				out.write("data;\n");
				out.write("param Holdings\n");
				for (int r=1;r<=mkidsConstant.numResources;++r) {
					for (int s=1; s<=mkidsConstant.numSlots; ++s)  {
						out.write("["+r+","+s+"] "+totalHolding.getHolding(r, s)+" ");
						
					}
					out.write("\n");
				}			
				out.write(";\n\n");
				
				out.write("param numPeriods 5;\n");
				out.write("param numResources 4;\n");
				out.write("param numTasks " +allTasks.size()+";\n");
				
				out.write("param Deadline\n");

			// write all deadlines
				int cnt = 1;
			    Iterator deadlineIt = allTasks.iterator();
			    while (deadlineIt.hasNext()) {
				   mkidsTaskPrefTuple task = (mkidsTaskPrefTuple)deadlineIt.next();
				   out.write("["+cnt+"] "+task.getDeadline()+" ");
				   if(cnt%10 == 0) out.write("\n");
				   cnt++;
			    }
			    out.write(";\n\n");

			// write all values
			    
			    double pr[] = new double[5];
				pr[0] = 1.10; pr[1]=1.20; pr[2]=1.30;pr[3]=1.4;pr[4]=1.5;
				// The generator is unseeded, so modes 2 and 3 write different values on each run.
				Random rnd = new Random();
				
				out.write("param Value\n");
				cnt = 1;
			    Iterator valueIt = allTasks.iterator();
			    while (valueIt.hasNext()) {
				    mkidsTaskPrefTuple task = (mkidsTaskPrefTuple)valueIt.next();
				    // Tasks 1-10 use pr[0]=1.10, 11-20 use 1.20, and so on up to 1.5 for 41 and
				    // after. For example, task 15 with value 100 writes 120.
				    int i = Math.min((cnt-1)/10, pr.length-1);
				    // Mode 2 scales by a factor in [1.5, 2.5): value 100 with a draw of 0.3 writes
				    // 180. Mode 3 adds up to 900: value 100 with a draw of 0.5 writes 550. A mode
				    // outside 0 to 3 writes no Value entries.
				    if (mode == 0) out.write("["+cnt+"] "+task.getValue()+" ");
				    else if (mode == 1)
				    	out.write("["+cnt+"] "+Math.round(task.getValue()*pr[i])+" ");
				    else if (mode == 2)
				    	out.write("["+cnt+"] "+Math.round((task.getValue())*(1.5+rnd.nextDouble()))+" ");
				    else if (mode == 3) {
				    	long adjValue = task.getValue() + Math.round(900.0*rnd.nextDouble());
				    	out.write("["+cnt+"] "+adjValue+" ");
				    	
				    }

				   if(cnt%10 == 0) out.write("\n");
				   cnt++;

			    }
			    out.write(";\n\n");
				out.write("param RealValue\n");
				cnt = 1;
			    Iterator realValueIt = allTasks.iterator();
			    while (realValueIt.hasNext()) {
				   mkidsTaskPrefTuple task = (mkidsTaskPrefTuple)realValueIt.next();
				   out.write("["+cnt+"] "+task.getValue()+" ");
				   if(cnt%10 == 0) out.write("\n");
				   cnt++;
			    }
			    out.write(";\n\n");

				out.write("param Dep\n");
				cnt = 1;
				Iterator depIt = allTasks.iterator();
			    while (depIt.hasNext()) {
				   mkidsTaskPrefTuple task = (mkidsTaskPrefTuple)depIt.next();
				   int t = task.getRequiredTask();
				   out.write("["+cnt+"] "+t+" ");
				   if(cnt%10 == 0) out.write("\n");
				   cnt++;
			    }
			    out.write(";\n\n");
			    
			    
				out.write("param Req\n");
				cnt = 1;
				Iterator reqIt = allTasks.iterator();
			    while (reqIt.hasNext()) {
				   mkidsTaskPrefTuple task = (mkidsTaskPrefTuple)reqIt.next();
				   for (int r=1; r<= mkidsConstant.numResources; ++r)
					  out.write("["+cnt+","+r+"] "+task.getRequiredResources(r)+" ");
				   out.write("\n");
				   cnt++;
			    }
			    out.write(";\n\n");
			    
			    // Fixes x at 1 for index 0 across slots 0 to numSlots; 0 is also the Dep value for
			    // tasks without a prerequisite.
			    for (int i=0; i<=mkidsConstant.numSlots; ++i)   
			    out.write("fix x[0, "+i+"]:=1;\n");
			    
			    // Fixes slot 0 of x at 0 for every task.
			    cnt = 1;
				Iterator fixIt = allTasks.iterator();
			    while (fixIt.hasNext()) {
				   out.write("fix x["+cnt+",0]:=0;\n");
				   cnt++;
				   fixIt.next();
			    }			    
			}
			/**
			 * Line t of the file becomes the slot for task t, and missing lines leave 0, which
			 * solve treats as uncommitted. An unreadable file or a read error exits the process.
			 * Extra lines or a non-numeric line throw up to solve, which returns -1.
			 */
			protected int[] getAlloc(int numTasks) {
			    int[] ret = new int[numTasks];
			    File file = new File(m_scorerDir+"/mkids.alloc");
				if (!file.canRead()) {
					log(1,"mkidsStaticGlobalSolver::getAlloc: cannot read mkids.alloc: "+ file.getAbsolutePath());
					System.exit(1);
				}
				try {
					FileReader fr = new FileReader(file);
					BufferedReader in = new BufferedReader(fr);
					String line;
					int cnt = 0;
					while ((line=in.readLine()) != null) {
						ret[cnt] = Integer.parseInt(line);
						++cnt;
					}
					fr.close();
					
				} catch (FileNotFoundException e) {
					log(1, "mkidsStaticGlobalSolver::getAlloc: cannot find mkids.alloc.");
					e.printStackTrace();
					System.exit(1);
				} catch (IOException e) { 
					log(1, "mkidsStaticGlobalSolver::getAlloc: error reading mkids.alloc.");
					e.printStackTrace();
					System.exit(1);
				}
				return ret;
			}
		/**
		 * Expects the log path and a mode from 0 to 3, and a wrong argument count prints usage and
		 * exits with status 0. The working directory serves as scorer directory, so mkids.data,
		 * mkids.alloc and ampl_student live there. solve turns off the echo set here, and its
		 * return value is ignored.
		 */
		public static void main(String args[]) {
			String logFilename = null;

			if (args.length != 2) {
				System.out.println("usage: ab3d.games.mkids.mkidsStaticGlobalSolver <complete path to target ab3d.log> <inflation mode: 0, 1, 2, 3>");
				System.exit(0);
			}

			logFilename = args[0];

			// set up scorer
			mkidsStaticGlobalSolver solver = new mkidsStaticGlobalSolver();
			try {
				Log log;
				log = new Log(3,
				                               "./",
				                               "scorer_%.log",
				                               true);
				log.setEcho(true);
				solver.setLog(log);
			} catch (IOException ex) {
				System.out.println("error allocating log object");
				System.exit(1);
			}
			solver.setScorerDir("./");
			// score log file

			solver.solve(logFilename,Integer.parseInt(args[1]));
		}
	}
