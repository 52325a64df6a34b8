/*
 * Replays a recorded game log offline and scores task schedules produced by an external AMPL
 * model. readLog keeps only single-line XML messages and fills the agent list, each agent's task
 * map and the game parameters; presetHoldings then gives every agent a resource grid. solve first
 * schedules each agent's own tasks on its own holdings slot by slot, then pools all holdings and
 * tasks and, repeat times, runs a pooled rolling-horizon pass and one full-horizon solve, printing
 * every score to stdout. Data and results pass through mkids_rh.data/.alloc and mkids.data/.alloc
 * in the working directory, so each write, run and read must happen in that order. The task tuples
 * are changed in place (required task, commit flags), and the pooled pass reuses the objects the
 * per-agent pass has already touched.
 */
package ab3d.games.mkids;

import ab3d.util.Exec;
import ab3d.util.InvalidXMLException;
import ab3d.util.Log;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

//Make sure to allocate no resources to tasks that was not arrived yet,
//after the phaseOneDuration.
public class mkidsOfflineGlobalSolver {
  /**
   * Created on first use by elementToString and reused by every later call.
   */
  protected StringWriter m_stringWriter;
  protected PrintWriter m_printWriter;
  protected XMLOutputter m_serializer;  
  
  /**
   * Agent ids in the order they appear in the log; this order sets the task numbering in
   * combineTask and the order of the printed agent scores.
   */
  protected ArrayList m_agent;
  /**
   * Agent id -> HashMap of task id (as a String) -> mkidsTaskPrefTuple.
   */
  protected HashMap m_prefs; 
  /**
   * Agent id -> mkidsAgentHolding, filled by presetHoldings.
   */
  protected HashMap m_holdings;
  protected HashMap m_events;
  protected Log m_log;
  
  /**
   * Game parameters set by readGameCreationParam; all of them must be read before presetHoldings
   * and solve use them.
   */
  protected int numStaticTasks;
  protected int numDynamicTasks;
  protected int numResources;
  protected int numSlots;
  /**
   * phaseOneEndTime and msPerSlot turn task arrival timestamps into slot numbers in writeData.
   */
  protected int phaseOneEndTime; 
  protected int msPerSlot;
  protected int gameLen;
  /**
   * Set to totalAgents minus one; it is the divisor in presetHoldings, while the loops there run
   * over m_agent.size().
   */
  protected int numAgents;
  protected int minStaticTaskValue;
  protected int maxStaticTaskValue;
  protected int resourcesCap;
  
  public mkidsOfflineGlobalSolver () {
    m_agent = new ArrayList();
    m_prefs = new HashMap();
    m_holdings = new HashMap();
    m_events = new HashMap();
    
    // Every method logs through m_log without a null check, so the process exits if the log cannot
    // be created.
    try { 
      m_log = new Log(3, ".", "mkidsOfflineRHGSolver_%.log", true); 
      m_log.setEcho(true); 
    } catch (IOException e) {
      System.out.println("mkidsOfflineRHGSolver::mkidsOfflineRHGSolver: error allocating log object");
      System.exit(1);
    } 
  }
  public void log(int level, String msg) { m_log.log(level, msg); }
  
  /**
   * Returns 0 on success and -1 if the file is unreadable, a filtered line is not well-formed XML,
   * or any read* handler fails; it stops at the first error. Each message must sit on one line
   * because every line is parsed as its own document.
   */
  protected int readLog(String filename) {
    log(2, "mkidsOfflineRHGSolver::readLog: Reading log file: " + filename);      
    File fin = new File(filename);
    if ((fin == null) || (!fin.exists()) || (!fin.canRead())) {
      log(1, "mkidsOfflineRHGSolver::readLog: cannot open file: " + filename);
      return -1;
    }
    FileReader fr = null;
    try { fr = new FileReader(fin); }
    catch (java.io.FileNotFoundException e) {
      log(1, "mkidsOfflineRHGSolver::readLog: file not found: " + filename);
      e.printStackTrace();
      return -1;
    }
    BufferedReader in = new BufferedReader(fr);
    String line;
    try {
      while((line = in.readLine()) != null) {
      //get agent and taskPreferences 
        boolean bContain = false;
        // Cheap substring filter: a line is parsed only if it mentions one of the four tags.
        if (line.indexOf("<agent>") != -1) bContain = true;
        if (line.indexOf("<getGameParams>") != -1) bContain = true;
        if (line.indexOf("<getEvents>") != -1) bContain = true;
        if (line.indexOf("<getGameCreationParam>") != -1) bContain = true;
        if (!bContain) continue;
        // A line that begins with an XML declaration is dropped even if it also holds a wanted
        // tag.
        if (line.startsWith("<?xml version=")) continue;
                 
        Document doc; 
        Element rootElement = null;
        try {
          SAXBuilder builder = new SAXBuilder();                
          doc = builder.build(new CharArrayReader(line.toCharArray()));
          rootElement = doc.getRootElement();
        } catch (Exception e) {
          log(1, "mkidsOfflineRHGSolver::readLog: error processing xml: " + line + e);
          e.printStackTrace(); return -1;
        }
        String tag = rootElement.getName();                
        if (tag.equals("agent")) {
          // Only ids greater than -100 are recorded. A non-numeric id throws NumberFormatException
          // out of readLog, with only the finally block running. An id seen twice is added twice.
          if (Integer.parseInt(rootElement.getChildTextTrim("id"))>-100) {
            String agent = rootElement.getChildTextTrim("id");                  
            m_agent.add(agent);
          }
        }
        else if (tag.equals("getGameParams")) { if (readGameParam(rootElement) != 0) return -1;}
        else if (tag.equals("getEvents")) { if (readEvents(rootElement) != 0) return -1;}
        else if (tag.equals("getGameCreationParam")) {  if (readGameCreationParam(rootElement) != 0) return -1;}
      } //while loop
      
    } catch (java.io.IOException e) {
      log(1, "mkidsOfflineRHGSolver::readLog: error reading file.");
      e.printStackTrace();
      return -1;
    } finally {
      // Runs on every exit path, including the early error returns inside the loop.
      try { in.close(); } catch (java.io.IOException e) { }
    }
    return 0;
  }
  
  //Read the two tags inside one message from agent.
  //read the list of tuples (ID, valueOfTask, reqTaskID) 
  //for all agents.
  protected int readGameParam(Element em) {
    //check which tag are we reading?
    int msgType = 0;
    if (em.getName().equals("getGameParams")) msgType = 1; 
    if (em.getName().equals("getEvents")) msgType = 2; 
    
    // Used for both getGameParams and getEvents, which share one layout. It returns -1 if <agent>,
    // <taskPreferences> or its <list> is missing, or if any tuple fails to parse.
    Element pref = em.getChild("taskPreferences");	
    String agent = em.getChildTextTrim("agent");
    if (agent == null) {
      log(1, "mkidsmkidsOfflineRHGSolver::readGameParam: <agent> not found under <getGameParams>."+ this.elementToString(pref));
      return -1;
    }
    if (pref == null) {
      log(1, "mkidsmkidsOfflineRHGSolver::readGameParam: <taskPreferences> not found under <getGameParams>."+ this.elementToString(pref));
      return -1; 
    }
    if (pref.getChild("list") == null) {
      log(1, "mkidsmkidsOfflineRHGSolver::readGameParam: <list> not found under <taskPreferences>."+ this.elementToString(pref));
      return -1;
    } 
    log(2, "mkidsmkidsOfflineRHGSolver::readGameParam: Reading game parameters for agent " + agent);   
     
    List list = pref.getChild("list").getChildren();
    HashMap agentHash;
    // An agent's existing map is reused, so a later message adds tasks or replaces tuples that
    // have the same task id.
    if (m_prefs.containsKey(agent)) {
      agentHash = (HashMap) m_prefs.get(agent);      
    } else {
      agentHash = new HashMap();
      m_prefs.put(agent, agentHash);
    }
    for(Iterator it = list.iterator(); it.hasNext();) {
      Element tuple = (Element) it.next();
      mkidsTaskPrefTuple tp;
      try { tp = new mkidsTaskPrefTuple(tuple); }
      catch (InvalidXMLException e) {
        log(1, "mkidsmkidsOfflineRHGSolver::readGameParam: task tuple is not defined properly"+ this.elementToString(tuple));
        return -1;
      }
      int tid = tp.getTaskID();
      // Keyed by the String form of the id, so later lookups must use String.valueOf(t).
      agentHash.put(String.valueOf(tid), tp);
    }		 	 	 	
    return 0;
  }
  
  protected int readGameCreationParam(Element em) {
    // If a child is missing, getChildTextTrim gives null and parseInt throws. The catch then
    // returns -1, with the fields before the failing one already set.
    try {
      numStaticTasks = Integer.parseInt(em.getChildTextTrim("numStaticTasks"));
      numDynamicTasks = Integer.parseInt(em.getChildTextTrim("numDynamicTasks"));
      numResources = Integer.parseInt(em.getChildTextTrim("numResources"));
      numSlots = Integer.parseInt(em.getChildTextTrim("numSlots"));
      phaseOneEndTime = Integer.parseInt(em.getChildTextTrim("phaseOneEndTime"));
      msPerSlot = Integer.parseInt(em.getChildTextTrim("msPerSlot"));
      gameLen = Integer.parseInt(em.getChildTextTrim("gameLen"));
    
        
      numAgents = Integer.parseInt(em.getChildTextTrim("totalAgents"))-1;
      minStaticTaskValue = Integer.parseInt(em.getChildTextTrim("minStaticTaskValue"));
      maxStaticTaskValue = Integer.parseInt(em.getChildTextTrim("maxStaticTaskValue"));
      resourcesCap = Integer.parseInt(em.getChildTextTrim("resourcesCap"));      
    } catch (Exception e) {
      e.printStackTrace();
      return -1;
    }
    
    log(2, "mkidsOfflineRHGSolver::readGameCreationParam: numStaticTasks:" + numStaticTasks);
    log(2, "mkidsOfflineRHGSolver::readGameCreationParam: numDynamicTasks:" + numDynamicTasks);
    log(2, "mkidsOfflineRHGSolver::readGameCreationParam: numResources:" + numResources);
    log(2, "mkidsOfflineRHGSolver::readGameCreationParam: numSlots:" + numSlots);
    log(2, "mkidsOfflineRHGSolver::readGameCreationParam: phaseOneEndTime:" + phaseOneEndTime);
    log(2, "mkidsOfflineRHGSolver::readGameCreationParam: msPerSlot:" + msPerSlot);
    log(2, "mkidsOfflineRHGSolver::readGameCreationParam: gameLen:" + gameLen);
    log(2, "mkidsOfflineRHGSolver::readGameCreationParam: numAgents:" + numAgents);
    log(2, "mkidsOfflineRHGSolver::readGameCreationParam: minStaticTaskValue:" + minStaticTaskValue);
    log(2, "mkidsOfflineRHGSolver::readGameCreationParam: maxStaticTaskValue:" + maxStaticTaskValue);
    log(2, "mkidsOfflineRHGSolver::readGameCreationParam: resourcesCap:" + resourcesCap);    
    
    return 0;
  }
  
  protected int readEvents(Element em) {    
    return  this.readGameParam(em);    
  }  
  
  //Combine Tasks of all the Agents together to form an AllTasks array
  //All the taskID has to be adjusted.
  private ArrayList combineTask() {
    // Appends each agent's tasks 1..numStaticTasks+numDynamicTasks in m_agent order and shifts
    // positive dependencies by the number of tasks already appended. Example: with 5 tasks per
    // agent, the second agent's base is 5, so its dependency on task 3 becomes 8. A task id
    // missing from an agent's map gives null and a NullPointerException. The tuples are changed in
    // place, so a second call would shift them again.
    ArrayList allTasks = new ArrayList();
    for (int i=0; i<m_agent.size(); i++) {
      int base = allTasks.size();
      String agent = (String) m_agent.get(i);
      HashMap taskList = (HashMap) m_prefs.get(agent);                  
      
      for(int t = 1; t <= numStaticTasks+numDynamicTasks; t++) {
        mkidsTaskPrefTuple task = (mkidsTaskPrefTuple) taskList.get(String.valueOf(t));
        if (task.getRequiredTask() > 0)
          task.setRequiredTask(base+task.getRequiredTask());
        else task.setRequiredTask(0);
        allTasks.add(task);
      }
    }          
    return allTasks;
  }    
   
  //Sum the holdings of all agents
  private mkidsAgentHolding combineHolding() {
    // Adds every agent's holding into a fresh holding for each resource 1..numResources and slot
    // 1..numSlots; an agent without an entry in m_holdings gives a NullPointerException.
    mkidsAgentHolding ah;
    mkidsAgentHolding totalHolding = new mkidsAgentHolding();
    for (int i=0; i<m_agent.size(); i++) {
      
      String agent = (String) m_agent.get(i);
      ah = (mkidsAgentHolding) m_holdings.get(agent);
      for (int r=1; r<=numResources; r++) {
        for (int s=1; s<=numSlots; s++) {          
          totalHolding.setHolding(r,s, totalHolding.getHolding(r,s) + ah.getHolding(r,s)); 
        }
      }
    }
    return totalHolding;
  }
  
  /**
   * Empties the maps read from the log so solve can run again on the same instance.
   */
  protected void init() {
    m_agent.clear();
    m_prefs.clear();
    m_holdings.clear();
    m_events.clear();
  }
  
  /**
   *  0. equal allocation of all resources to all agents at all time slots
   *  1. allocate only to half the agents for half the time     
   */
  int presetHoldings(int alloc_mode) {
    // Mode 0: each agent gets resourcesCap/numAgents (integer division) of every resource in every
    // slot; for example, cap 10 and 3 agents gives 3 each, and the remaining 1 goes to no one.
    // Mode 1: agents with index below mid hold 2*cap/numAgents in odd slots, the others in even
    // slots, and each holds 0 in the other slots. A numAgents of 0 divides by zero.
    if (alloc_mode == 0) {
      for (int i=0; i<m_agent.size(); i++) {        
        mkidsAgentHolding ah = new mkidsAgentHolding();        
        int q = resourcesCap/(numAgents);
        for (int r=1; r<=numResources; r++) {
          for (int s=1; s<=numSlots; s++) {            
            ah.setHolding(r,s,q);
          }
        }
        m_holdings.put(m_agent.get(i), ah);
      }
    }
    else if (alloc_mode == 1) {
      // Example: numAgents 4 and cap 10 give mid 2 and q 5, so agents 0 and 1 hold 5 in slots 1,
      // 3, 5…, and agents 2 and 3 hold 5 in slots 2, 4, 6….
      int mid = numAgents/2;
      for (int i=0; i<m_agent.size(); i++) {        
        mkidsAgentHolding ah = new mkidsAgentHolding();        
        int q = resourcesCap*2/(numAgents);
        for (int r=1; r<=numResources; r++) {
          for (int s=1; s<=numSlots; s++) {
            if (s%2 == 1) {
              if (i < mid) { ah.setHolding(r,s,q); }
              else { ah.setHolding(r,s,0); }
            }
            else {
              if (i >= mid) { ah.setHolding(r,s,q); }
              else { ah.setHolding(r,s,0); }
            }
          }
        }
        m_holdings.put(m_agent.get(i), ah);
      }
    }
    else {
      this.log(1, "mkidsRollingHorizonGlobalSolver::presetHoldings: undefined allocation mode: "+alloc_mode);
      return -1;
    }
    return 0;
  }
  
  //inf_mode, alloc_mode, repeat;
  public int solve(String logFilename, int inf_mode, int alloc_mode, int repeat) {
    
    // With echo off, stdout carries only the tagged result lines printed below.
    this.m_log.setEcho(false);
    this.init();
    if (readLog(logFilename) != 0) {
      log(1, "mkidsRollingHorizonGlobalSolver::solve: error reading log file: " + logFilename);
      return -1;
    }
    
    if (this.presetHoldings(alloc_mode) != 0) {
      this.log(1, "mkidsRollingHorizonGlobalSolver::solve: error pre-setting agents' holdings");
      return -1;
    }
    System.out.println("<numAgents>"+m_agent.size()+"</numAgents>");
    System.out.println("<numStaticTasks>"+numStaticTasks+"</numStaticTasks>");
    System.out.println("<numDynamicTasks>"+numDynamicTasks+"</numDynamicTasks>");        
    long agentSum = 0;
    for (int i=0; i<m_agent.size(); i++) {
      String agent = (String) m_agent.get(i);
      HashMap taskList = (HashMap) m_prefs.get(agent);
      mkidsAgentHolding agentHoldings = (mkidsAgentHolding) this.m_holdings.get(agent);
      ArrayList agentTasks = new ArrayList();
      for(int t = 1; t <= numStaticTasks+numDynamicTasks; t++) {
        mkidsTaskPrefTuple task = (mkidsTaskPrefTuple) taskList.get(String.valueOf(t));
        // A non-positive dependency is written as 0 in the Dep parameter; single-agent numbering
        // needs no offset.
        if (task.getRequiredTask() <= 0)
          task.setRequiredTask(0);
        agentTasks.add(task);
      }
      //Run the optimization slot by slot
      for (int currentSlot=0; currentSlot<=numSlots-1; currentSlot++) {
        //Step 1: generate DAT file
        String strFileName = "./mkids_rh"+".data";
        // Mode 0 writes the actual task values. The data file is rewritten each slot, the external
        // command runs in the current directory, and solve waits for it before reading
        // mkids_rh.alloc.
        try {
          FileWriter out = new FileWriter(new File(strFileName));
          //write the data to the .data file
          this.writeData(out, agentTasks, agentHoldings, currentSlot, 0);
          out.close();
          //Run AMPL file
          String cmd = "./ampl_student mkids_rh"+".run";
          try {
            Process ampl_proc = Exec.start(cmd, new File("./"));
            ampl_proc.waitFor();
          } 
          catch(InterruptedException e) { e.printStackTrace(); return -1;}
        } catch (Exception e) { e.printStackTrace(); return -1; }
        //Step 2: read the ALLOC file, for all task that x[i,currentSlot]=1, mark commited
        int[] commit = this.getAlloc(agentTasks.size(),1);
        for (int t=0; t<commit.length; t++) {
          if (commit[t] > 0) {
            mkidsTaskPrefTuple task = (mkidsTaskPrefTuple) agentTasks.get(t);
            // A task that is already committed keeps its first slot.
            if ((commit[t] == (currentSlot+1)) && (task.isCommited() == false)) {
              task.setCommitedSlot(commit[t]);
              task.setCommited(true);
            }
          }
        }
      }                  
      // The score uses the uninflated getValue of committed tasks only.
      long score = 0;
      for (Iterator it = agentTasks.iterator(); it.hasNext(); ) {
        mkidsTaskPrefTuple task = (mkidsTaskPrefTuple) it.next();
        if (task.isCommited() == true) 
          score += task.getValue();
      }
      agentSum += score;
      System.out.println("<agent id='"+agent+"'>"+score+"</agent>");
    }      
    System.out.println("<agentSum>"+agentSum+"</agentSum>");
    
    // Pooling happens after the per-agent pass, which has already set commit flags and zeroed
    // non-positive dependencies on the same tuple objects.
    mkidsAgentHolding totalHolding = this.combineHolding();
    ArrayList allTasks = this.combineTask();
    
    // Each repeat clears the commit flags first. With inflation mode 2 or 3, values are redrawn on
    // every write, so repeats can give different scores.
    for (int i=0; i<repeat; i++) {
      //reset commited flags for all tasks
      for (Iterator it = allTasks.iterator(); it.hasNext(); ) {
        mkidsTaskPrefTuple task = (mkidsTaskPrefTuple) it.next();
        task.setCommited(false);
      }
      
      //Using Rolling Horizon to find the schedule
      for (int currentSlot=0; currentSlot<=numSlots-1; currentSlot++) {
        //Step 1: generate DAT file
        String strFileName = "./mkids_rh"+".data";
        try {
          FileWriter out = new FileWriter(new File(strFileName));
          //write the data to the .data file
          this.writeData(out, allTasks, totalHolding, currentSlot, inf_mode);
          out.close();
          //Run AMPL file
          String cmd = "./ampl_student mkids_rh"+".run";
          try {
            Process ampl_proc = Exec.start(cmd, new File("./"));
            ampl_proc.waitFor();
          } 
          catch(InterruptedException e) { e.printStackTrace(); return -1;}
        } catch (Exception e) { e.printStackTrace(); return -1; }
        //Step 2: read the ALLOC file, for all task that x[i,currentSlot]=1, mark commited
        int[] commit = this.getAlloc(allTasks.size(),1);
        for (int t=0; t<commit.length; t++) {
          if (commit[t] > 0) {
            mkidsTaskPrefTuple task = (mkidsTaskPrefTuple) allTasks.get(t);
            if ((commit[t] == (currentSlot+1)) && (task.isCommited() == false)) {
              task.setCommitedSlot(commit[t]);
              task.setCommited(true);
            }
          }
        }
      }
      
      //Calculate the score of the rolling horizon allocation
      long score = 0;
      for (Iterator it = allTasks.iterator(); it.hasNext(); ) {
        mkidsTaskPrefTuple task = (mkidsTaskPrefTuple) it.next();
        if (task.isCommited() == true)                  
          score += task.getValue();
      }      
      System.out.println("<RHGScore>"+score+"</RHGScore>");      
      
      //Sanity Check
      //Unmark all commited tasks from the above loop of rolling horizon allocation
      for (Iterator it = allTasks.iterator(); it.hasNext(); ) {
        mkidsTaskPrefTuple task = (mkidsTaskPrefTuple) it.next();
        task.setCommited(false);      
      }
      
      //Perform full horizon on the aggregated resource slots
      String strFileName = "./mkids"+".data";
      // One solve over all slots. Here an InterruptedException is only printed, and the allocation
      // file is still read.
      try {
        FileWriter out = new FileWriter(new File(strFileName));
        //write the data to the .data file
        this.writeFullHorizonData(out, allTasks, totalHolding, inf_mode);
        out.close();
        //Run AMPL file
        String cmd = "./ampl_student mkids"+".run";
        try {
          Process ampl_proc = Exec.start(cmd, new File("./"));
          ampl_proc.waitFor();
        } 
        catch(InterruptedException e) { e.printStackTrace();}
      }      
      catch (Exception e) { e.printStackTrace(); return -1; }
      
      //Now, get the allocation
      int[] commit = this.getAlloc(allTasks.size(),2);          
      for (int t=0; t<commit.length; t++) {
        if (commit[t] > 0) {
          mkidsTaskPrefTuple task = (mkidsTaskPrefTuple) allTasks.get(t);
          if (task.isCommited() == false) {
            task.setCommitedSlot(commit[t]);
            task.setCommited(true);
          }
        }
      } 
      //Calculate the score based on the allocation to the sanity check.        
      score = 0;
      for (Iterator it = allTasks.iterator(); it.hasNext(); ) {
        mkidsTaskPrefTuple task = (mkidsTaskPrefTuple) it.next();
        if (task.isCommited() == true)                   
            score += task.getValue();
      }      
      System.out.println("<SGScore>"+score+"</SGScore>");    
      
    }   //repeat loop
    
        
    return 0;
  }
  
  
  /**
   * Writes an AMPL data section with the Holdings matrix, sizes, Deadline, Value (scaled by mode),
   * Dep and Req, then fix statements. Tasks are numbered from 1 in list order. Committed tasks are
   * pinned to their slot, uncommitted tasks are barred from slots 1..currentSlot, and tasks whose
   * arrival slot is after currentSlot are barred from every slot.
   */
  private void writeData(FileWriter out, ArrayList allTasks, mkidsAgentHolding totalHolding, int currentSlot, int mode) throws IOException {
    out.write("data;\n");
                 
    out.write("param Holdings\n");
    //holdings matrix
    for (int r=1; r<=numResources; r++) {
      for (int s=1; s<=numSlots; s++) {
        // Negative holdings are written as 0. writeFullHorizonData writes them unclamped.
        out.write("["+r+","+s+"] "+ Math.max(0,totalHolding.getHolding(r,s)) + " ");
      }
      out.write("\n");
    }
    out.write(";\n\n");
    //Holdings end
          
    //start number of time Periods
    out.write("param numPeriods "+numSlots+";\n");
    out.write("param numResources "+numResources+";\n");
    out.write("param numTasks "+allTasks.size()+";\n");
    
    out.write("param Deadline\n");
    int cnt=1;
    for (Iterator it = allTasks.iterator(); it.hasNext(); ) {
      mkidsTaskPrefTuple task = (mkidsTaskPrefTuple) it.next();
      out.write("["+cnt+"] "+task.getDeadline()+" ");
      // Puts a line break after every ten entries; this only affects layout.
      if (cnt%10==0) out.write("\n");
      cnt++;
    }
    out.write(";\n\n");
    
    // Multipliers used by value mode 1.
    double[] pr = new double[5];
    pr[0]=1.1; pr[1]=1.2; pr[2]=1.3; pr[3]=1.4; pr[4]=1.5; 
    // The Random is unseeded, so modes 2 and 3 give new values on every call.
    Random rnd = new Random(); 
    
    out.write("param Value\n");
    cnt=1;
    for (Iterator it = allTasks.iterator(); it.hasNext(); ) {
      mkidsTaskPrefTuple task = (mkidsTaskPrefTuple) it.next();
      // i selects the multiplier for mode 1: tasks 1–10 use pr[0] = 1.1, tasks 11–20 use 1.2, and
      // so on; tasks past 50 use the last entry.
      int i = Math.min((cnt-1)/10, pr.length-1);
      // Mode 2 multiplies by a factor in [1.5, 2.5). Mode 3 adds an offset of (max-min)*(0.5-u)
      // and floors the result at 0; for example, min 10, max 30, value 20 and u 0.75 give 20-5 =
      // 15. Any other mode writes no value entries.
      if (mode == 0) out.write("["+cnt+"] "+task.getValue()+" ");                              
      else if (mode == 1) out.write("["+cnt+"] "+Math.round(task.getValue()*pr[i])+" ");                              
      else if (mode == 2) out.write("["+cnt+"] "+Math.round(task.getValue()*(1.5+rnd.nextDouble()))+" ");                              
      else if (mode == 3) {
        long adjValue = Math.max(0, task.getValue() + Math.round((maxStaticTaskValue-minStaticTaskValue) * (0.5 -rnd.nextDouble())));
        out.write("["+cnt+"] "+adjValue+" ");
      }
      
      if (cnt%10==0) out.write("\n");
      cnt++;
    }
    out.write(";\n\n");
    
    //Dependency
    out.write("param Dep\n");
    cnt=1;
      for (Iterator it = allTasks.iterator(); it.hasNext(); ) {
      mkidsTaskPrefTuple task = (mkidsTaskPrefTuple) it.next();
      int t = task.getRequiredTask();
      out.write("["+cnt+"] "+t+" ");
      if (cnt%10==0) out.write("\n");
      cnt++;
    }
    out.write(";\n\n");
    
    //Req
    out.write("param Req\n");
    cnt=1;
    for (Iterator it = allTasks.iterator(); it.hasNext(); ) {
      mkidsTaskPrefTuple task = (mkidsTaskPrefTuple) it.next();
      for (int r=1; r<=numResources; r++) {
        out.write("["+cnt+","+r+"] "+task.getRequiredResources(r) + " ");
      }
      out.write("\n");
      cnt++;
    }
    out.write(";\n\n");
    
    // Task 0 is set to 1 in every slot from 0 through numSlots inclusive.
    for (int i=0; i<=numSlots; i++) {
      out.write("fix x[0, "+i+"]:=1;\n");
    }
    
    cnt=1;
    for (Iterator it = allTasks.iterator(); it.hasNext(); ) {
      // Each real task is set to 0 in slot 0; it.next() only moves the iterator.
      out.write("fix x["+cnt+",0]:=0;\n");
      cnt++;
      it.next();
    }
    
    out.write("## fix commited tasks\n");
    cnt=1;
    // A committed task gets 1 in its committed slot and 0 in every other slot 1..numSlots.
    for (Iterator it = allTasks.iterator(); it.hasNext(); ) {
      mkidsTaskPrefTuple task = (mkidsTaskPrefTuple) it.next();
      if (task.isCommited() == true) {
        for (int i=1; i<=numSlots; i++)
          if (i == task.getCommitedSlot())
            out.write("fix x["+cnt+", "+i+"]:=1;\n");
          else
            out.write("fix x["+cnt+", "+i+"]:=0;\n");
          
      }
      cnt++;
    }
    
    
    //Rolling horizon replan. Switch off the assignment for all past time slots
    //for the task that was not commited.
    cnt=1;
    // When currentSlot is 0 this writes nothing. At currentSlot c, an uncommitted task can only be
    // placed from slot c+1 on, which matches the commit test in solve.
    for (Iterator it = allTasks.iterator(); it.hasNext(); ) {
      mkidsTaskPrefTuple task = (mkidsTaskPrefTuple) it.next();
      if (task.isCommited() == false) {
        for (int i=1; i<=currentSlot; i++)
          out.write("fix x["+cnt+", "+i+"]:=0;\n");
      }
      cnt++;
    }
    
        
    //Make sure ALL tasks that arrived after currentSlot cannot be allocated
    //resources.
    out.write("## fix dynamic tasks that have not arrived yet\n");
    cnt=1;
    for (Iterator it = allTasks.iterator(); it.hasNext(); ) {
      mkidsTaskPrefTuple task = (mkidsTaskPrefTuple) it.next();
      long arrivalSlot = 0;
      // A positive arrival time counts as a timestamp, and integer division truncates. Example:
      // phaseOneEndTime 1000, msPerSlot 100 and arrival 1250 give 1+150/100 = 2, so the task is
      // barred while currentSlot is 0 or 1. An arrival of 0 or less gives slot 0, which is never
      // barred.
      if (task.getArrivalTime() > 0) { //timestamp
        long elapsedTime = task.getArrivalTime();
        arrivalSlot = 1+(elapsedTime-phaseOneEndTime-msPerSlot)/(msPerSlot);
      }
      if (arrivalSlot > currentSlot) {
        for (int i=1; i<=numSlots; i++)          
          out.write("fix x["+cnt+", "+i+"]:=0;\n");
      }
      cnt++;
    }
  }
  
  
  /**
   * Reads one integer per line into ret[line index]. Mode 1 reads mkids_rh.alloc and any other
   * mode reads mkids.alloc. An unreadable file ends the process. Fewer lines than numTasks leave
   * zeros, which count as uncommitted. Extra lines or a non-numeric line throw out of the method.
   */
  protected int[] getAlloc(int numTasks, int mode) {
    int[] ret = new int[numTasks];
    File file;
    if (mode == 1) file = new File("./mkids_rh.alloc");
    else file = new File("./mkids.alloc");
    if (file.canRead() == false) {
      this.log(1, "mkidsRollingHorizonGlobalSolver::getAlloc: cannot read mkids_rh.alloc: "+file.getAbsolutePath());
      System.exit(1);
    }
    try {
      FileReader fr = new FileReader(file);
      BufferedReader in = new BufferedReader(fr);
      int cnt=0; 
      String line;
      while((line=in.readLine()) != null) {
        ret[cnt] = Integer.parseInt(line);
        cnt++;
      }
      fr.close();
    } catch (FileNotFoundException e) {
      this.log(1, "mkidsRollingHorizonGlobalSolver::getAlloc: cannot find mkids_rh.alloc.");
      e.printStackTrace();
      System.exit(1);
    } catch (IOException e) {
      this.log(1, "mkidsRollingHorizonGlobalSolver::getAlloc: error reading mkids_rh.alloc.");
      e.printStackTrace();
      System.exit(1);
    }
    return ret;
  }
  
  
  /**
   * The arguments are the log file, inflation mode, allocation mode and an optional repeat count,
   * which is read only when exactly four arguments are given. The return value of solve is
   * ignored.
   */
  public static void main(String[] args) {
    if (args.length < 3) {
      System.out.println("usage: ab3d.games.mkids.mkidsOfflineGlobalSolver <file of OfflinePrefGenerator's output>" +
          " <inflation mode: 0, 1, 2, 3> <allocation mode: 0, 1> [ <number of global instances: default = 1> ]");
      System.exit(0);
    }
      
    String logFilename = args[0];           
    mkidsOfflineGlobalSolver solver = new mkidsOfflineGlobalSolver();
    int t = 1;
    if (args.length == 4) t=Integer.parseInt(args[3]);
    solver.solve(logFilename, Integer.parseInt(args[1]), Integer.parseInt(args[2]), t);
    
  }
  
  /**
   * Writes the element as compact XML with no declaration. It returns null on an IOException. The
   * writers are kept between calls.
   */
  protected String elementToString(Element elem) {
    if(this.m_stringWriter == null) {
      this.m_stringWriter = new StringWriter();
      this.m_printWriter = new PrintWriter(this.m_stringWriter);
    }
    try {
      if(this.m_serializer == null) {
        this.m_serializer = new XMLOutputter();
      }
      this.m_serializer.setNewlines(false);
      this.m_serializer.setOmitDeclaration(true);
      this.m_serializer.setOmitEncoding(true);
      this.m_serializer.setTrimAllWhite(true);
      this.m_serializer.output(elem, this.m_printWriter);
    } catch (IOException e) {
      e.printStackTrace(); return null;
    }
    return this.m_stringWriter.toString();
  }
  
  
  
  /**
   * Writes the same sections as writeData, but the holdings are not clamped at 0 and there are no
   * commit, past-slot or arrival fixes, so every task may take any slot.
   */
  private void writeFullHorizonData(FileWriter out, ArrayList allTasks, mkidsAgentHolding totalHolding, int mode) throws IOException  {
    out.write("data;\n");
    
    out.write("param Holdings\n");
    //holdings matrix
    for (int r=1; r<=numResources; r++) {
      for (int s=1; s<=numSlots; s++) {
        out.write("["+r+","+s+"] "+totalHolding.getHolding(r,s) + " ");
      }
      out.write("\n");
    }
    out.write(";\n\n");
    //Holdings end
    
    //start number of time Periods
    out.write("param numPeriods "+numSlots+";\n");
    out.write("param numResources "+numResources+";\n");
    out.write("param numTasks "+allTasks.size()+";\n");
    
    out.write("param Deadline\n");
    int cnt=1;
    for (Iterator it = allTasks.iterator(); it.hasNext(); ) {
      mkidsTaskPrefTuple task = (mkidsTaskPrefTuple) it.next();
      out.write("["+cnt+"] "+task.getDeadline()+" ");
      if (cnt%10==0) out.write("\n");
      cnt++;
    }
    out.write(";\n\n");
    
    double[] pr = new double[5];
    pr[0]=1.1; pr[1]=1.2; pr[2]=1.3; pr[3]=1.4; pr[4]=1.5; 
    Random rnd = new Random(); 
    out.write("param Value\n");
    cnt=1;
    for (Iterator it = allTasks.iterator(); it.hasNext(); ) {
      mkidsTaskPrefTuple task = (mkidsTaskPrefTuple) it.next();
      // Same multiplier index as in writeData: tasks 1–10 use 1.1 and tasks beyond 50 use 1.5.
      int i = Math.min((cnt-1)/10, pr.length-1);
      if (mode == 0) out.write("["+cnt+"] "+task.getValue()+" ");                              
      else if (mode == 1) out.write("["+cnt+"] "+Math.round(task.getValue()*pr[i])+" ");                              
      else if (mode == 2) out.write("["+cnt+"] "+Math.round(task.getValue()*(1.5+rnd.nextDouble()))+" ");                              
      else if (mode == 3) {
        // Same randomized adjustment as writeData mode 3, drawn again for this file.
        long adjValue = Math.max(0, task.getValue() + Math.round((maxStaticTaskValue-minStaticTaskValue) * (0.5 -rnd.nextDouble())));
        out.write("["+cnt+"] "+adjValue+" ");
      }
      if (cnt%10==0) out.write("\n");
      cnt++;
    }
    out.write(";\n\n");
    
    //Dependency
    out.write("param Dep\n");
    cnt=1;
    for (Iterator it = allTasks.iterator(); it.hasNext(); ) {
      mkidsTaskPrefTuple task = (mkidsTaskPrefTuple) it.next();
      int t = task.getRequiredTask();
    out.write("["+cnt+"] "+t+" ");
    if (cnt%10==0) out.write("\n");
    cnt++;
    }
    out.write(";\n\n");
    
    //Req
    out.write("param Req\n");
    cnt=1;
    for (Iterator it = allTasks.iterator(); it.hasNext(); ) {
      mkidsTaskPrefTuple task = (mkidsTaskPrefTuple) it.next();
      for (int r=1; r<=numResources; r++) {
        out.write("["+cnt+","+r+"] "+task.getRequiredResources(r) + " ");
      }
      out.write("\n");
      cnt++;
    }
    out.write(";\n\n");
    
   // Same fixes for task 0 and slot 0 as in writeData.
   for (int i=0; i<=numSlots; i++) {
   out.write("fix x[0, "+i+"]:=1;\n");
    }
    
    cnt=1;
    for (Iterator it = allTasks.iterator(); it.hasNext(); ) {
    out.write("fix x["+cnt+",0]:=0;\n");
    cnt++;
    it.next();
    }
  }
}
