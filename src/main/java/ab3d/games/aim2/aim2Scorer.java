/*
 * Scores a finished game. Game parameters, auction IDs and final transactions from the game log
 * fill per-agent maps of task preferences, endowments, post-trade holdings and net expenses.
 * generateScore then solves each agent's allocation with an external optimizer and writes the
 * results as XML. For each agent in turn, writeData writes aim2.data, the optimizer runs in the
 * scorer directory and leaves aim2.alloc, and getAlloc parses that file. Because every agent
 * shares those two working files, agents are handled strictly one after another. Task numbers run
 * 1 to 5, resource rows 1 to 4 and days 1 to 6.
 */
package ab3d.games.aim2;

import ab3d.systemmanager.Scorer;
import ab3d.util.AB3DGlobFactory;
import ab3d.util.Exec;
import ab3d.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class aim2Scorer extends Scorer {
    
    /**
     * Event records in the log are accepted and ignored, and returning 0 reports success.
     */
    protected int readEvents(Element em){
	return 0;
    }

    /**
     * Commit-info records are accepted and ignored with success.
     */
    protected int readCommitInfo(Element em){
	return 0;
    }

    /**
     * Returns 0 after writing xmlFilename. Returns -1 when reading the log, parsing an allocation
     * or writing a file fails; in those cases no XML is produced.
     */
    public int generateScore(String logFilename, String xmlFilename){

	init();
	if (readLog(logFilename)!=0){
	    log (1, "aim2Scorer::generateScore: error reading log file: "+logFilename);
	    return -1;
	}

	// generate xml file
	log(2, "aim2Scorer::generateScore: number of agents found: "+m_agent.size());

	try{

	    // alloc[i] lines up with index i of m_agent, which the allocations section below relies on
	    // when it walks the same index range.
	    aim2AgentAlloc[] alloc = new aim2AgentAlloc[m_agent.size()];

	    for (int i=0; i<m_agent.size(); i++){
		alloc[i] = new aim2AgentAlloc();
		String agent = (String)m_agent.get(i);
		log(2, "aim2Scorer::generateScore: Writing data file for agent "+agent);
		// The returned penalty comes from negative holdings found while writing the data file; for
		// example, a holding of -2 yields 400.
		double penalty = writeData(agent);

		log(2, "aim2Scorer::generateScore: Running optimizer for agent "+agent);

		// run ampl
		String cmd = m_scorerDir + "/ampl_student aim2.run";
		try {
		    // waitFor blocks until the optimizer exits, so aim2.alloc is complete before getAlloc
		    // reads it. What it prints is discarded, so a full pipe cannot stall it.
		    Process ampl_proc = Exec.start(cmd, new File(m_scorerDir));
		    ampl_proc.waitFor();
		} catch (InterruptedException e) {
		    e.printStackTrace();
		}
		
		log(2, "aim2Scorer::generateScore: Getting allocations for agent "+agent);
		// A missing or malformed aim2.alloc for any agent aborts the whole run before any XML is
		// written.
		if (getAlloc(alloc[i])!=0){
		    log(1, "aim2Scorer::generateScore: error get allocation");
		    return -1;
		}
		    
		alloc[i].setAgentID(agent);
		// The expense is the net spend that readFinalTrans accumulated for this agent: buys minus
		// sells.
		alloc[i].setExpense((Double)m_expenses.get(agent));
		alloc[i].setPenalty(penalty);
		// clean up
		File file = new File(m_scorerDir+"/aim2.alloc");
		file.delete();
	    }

	    Element root = new Element("game");
	    root.addContent(new Element("gameID").setText(m_gameID));

	    Element preferences = new Element("preferences");
	    Element list = new Element("list");
	    for (int i=0; i<m_agent.size(); i++){
		String agent = (String)m_agent.get(i);
		Element atuple = new Element("agentTuple");
		Element alist = new Element("list");
		// Preferences are looked up under the tags agent-1 to agent-5, the keys readGameParam
		// built from each tuple's task field.
		for (int j=0; j<5; j++){
		    String tag = agent+"-"+Integer.toString(j+1);
		    aim2TaskPref cp = (aim2TaskPref)m_prefs.get(tag);
		    Element tuple = cp.toXML(j+1);
		    alist.addContent(tuple);
		}
		atuple.addContent(new Element("agentID").setText(agent));
		atuple.addContent(alist);
		list.addContent(atuple);
	    }
	    preferences.addContent(list);

	    Element endowments = new Element("endowments");
	    list = new Element("list");
	    for (int i=0; i<m_agent.size(); i++){
		String agent = (String)m_agent.get(i);
		// m_endow holds the untouched starting amounts, not the post-trade ones in m_holdings. The
		// agent ID is parsed as an integer for the tuple, so it must be numeric.
		aim2AgentHolding ah = (aim2AgentHolding)m_endow.get(agent);
		Element tuple = ah.toXML(Integer.parseInt(agent));
		list.addContent(tuple);
	    }
	    endowments.addContent(list);

	    Element allocations = new Element("allocations");
	    list = new Element("list");
	    for (int i=0; i<m_agent.size(); i++){
		list.addContent(alloc[i].toXML());
	    }
	    allocations.addContent(list);

	    root.addContent(preferences);
	    root.addContent(endowments);
	    root.addContent(allocations);
	    Document doc = new Document(root);

	    // The XML is written without a declaration, with newlines and two-space indentation.
	    FileWriter fw = new FileWriter (new File(xmlFilename));
	    PrintWriter out = new PrintWriter(fw);
	    XMLOutputter serializer = new XMLOutputter();
	    serializer.setOmitDeclaration(true);
	    serializer.setNewlines(true);
	    serializer.setIndent("  ");
	    serializer.output(doc, out);
	    fw.close();
	} catch (java.io.IOException e){
	    log(1, "aim2Scorer::readLog: error writing file.");
	    e.printStackTrace();
	    return -1;
	}
	return 0;
    }

    /**
     * Maps each auction ID string to a type-slot tag whose type is the 1-based resource row used
     * by holdings. Air keeps its type, land adds 1 and maritime adds 3, so a land auction of type
     * 2 in slot 3 becomes 3-3. Any other category keeps its type, as air does.
     */
    protected int readAuctionID(Element em){
	log(2, "aim2Scorer::readAuctionID: Reading auction IDs");
	Element aucid = em.getChild("auctionIDs");
	if (aucid==null){
	    log(1, "aim2Scorer::readAuctionID: <auctionIDs> not found under <getGameAuctionIDs>.");
	    return -1;
	}
	List list = aucid.getChild("list").getChildren();
	for(Iterator it=list.iterator(); it.hasNext(); ){
	    Element tuple = (Element)it.next();
	    String strID = tuple.getChildTextTrim("ID");
	    String cat = tuple.getChildTextTrim("category");
	    int type = Integer.parseInt(tuple.getChildTextTrim("type"));
	    int slot = Integer.parseInt(tuple.getChildTextTrim("slot"));
	    String tag;
	    if (cat.equals("air")){
		tag = Integer.toString(type)+"-"+Integer.toString(slot);
	    } else if (cat.equals("land")){
		tag = Integer.toString(type+1)+"-"+Integer.toString(slot);
	    } else if (cat.equals("maritime")){
		tag = Integer.toString(type+3)+"-"+Integer.toString(slot);
	    } else {
		tag = Integer.toString(type)+"-"+Integer.toString(slot);
	    }
	    m_aucID2Tuple.put(strID, tag);
	}
	return 0;
    }
    
    /**
     * Holdings and expenses change only in readFinalTrans, so plain transaction records are
     * ignored with success.
     */
    protected int readTrans(Element em){
	return 0;
    }

    /**
     * Stores one agent's task preferences under agent-task tags and records its starting holdings.
     * Returns -1 if the preference, endowment or agent element is absent. Every numeric field must
     * parse as an integer, or a NumberFormatException leaves the method.
     */
    protected int readGameParam(Element em) {

	Element pref = em.getChild("taskPreferences");
	Element endow = em.getChild("reconEndowments");
	
	String agent = em.getChildTextTrim("agent");

	log(2, "aim2Scorer::readGameParam: Reading game parameters for agent "+agent);

	if (pref==null){
	    log(1, "aim2Scorer::readGameParam: <taskPreferences> not found under <getGameParams>.");
	    return -1;
	}

	if (endow==null){
	    log(1, "aim2Scorer::readGameParam: <reconEndowments> not found under <getGameParams>.");
	    return -1;
	}

	if (agent==null){
	    log(1, "aim2Scorer::readGameParam: <agent> not found under <getGameParams>.");
	    return -1;
	}

	List list = pref.getChild("list").getChildren();
	for (Iterator it=list.iterator(); it.hasNext(); ){
	    Element tuple = (Element)it.next();
	    String task = tuple.getChildTextTrim("task");
	    int value = Integer.parseInt(tuple.getChildTextTrim("value"));
	    int deadline = Integer.parseInt(tuple.getChildTextTrim("deadline"));
	    int air = Integer.parseInt(tuple.getChildTextTrim("air"));
	    int land1 = Integer.parseInt(tuple.getChildTextTrim("land1"));
	    int land2 = Integer.parseInt(tuple.getChildTextTrim("land2"));
	    int maritime = Integer.parseInt(tuple.getChildTextTrim("maritime"));

	    String tag = agent+"-"+task;
	    aim2TaskPref cp = new aim2TaskPref(value, deadline, air, land1, land2, maritime);
	    m_prefs.put(tag, cp);
	}

	// Both objects are filled from the same endowment list. ah is later changed in place by
	// readFinalTrans, while en keeps the starting amounts for the XML endowments section.
	aim2AgentHolding ah = new aim2AgentHolding();
	aim2AgentHolding en = new aim2AgentHolding();

	list = endow.getChild("list").getChildren();
	for (Iterator it=list.iterator(); it.hasNext(); ){
	    Element tuple = (Element)it.next();
	    int type = Integer.parseInt(tuple.getChildTextTrim("type"));
	    int slot = Integer.parseInt(tuple.getChildTextTrim("slot"));
	    int quantity = Integer.parseInt(tuple.getChildTextTrim("quantity"));
	    ah.setHolding(type, slot, quantity);
	    en.setHolding(type, slot, quantity);
	}
	
	m_holdings.put(agent, ah);
	m_endow.put(agent, en);
	return 0;
    }
    
    /**
     * Applies one agent's final buys and sells to its holdings and net expenses. Entries for both
     * must already exist. Each auction ID is resolved to a resource row and day through the tags
     * readAuctionID stored. Returns -1 on a missing element, an unknown agent or an unparsable
     * number.
     */
    protected int readFinalTrans(Element em){
	
	Element buy = em.getChild("buy");
	Element sell = em.getChild("sell");
	String agent = em.getChildTextTrim("agentID");

	// Agent IDs below -100 are skipped and count as success.
	if (agent!=null && Integer.parseInt(agent)<-100) return 0;

	log(2, "aim2Scorer::readFinalTrans: Reading final transactions for agent "+agent);

	if (buy==null){
	    log(1, "aim2Scorer::readFinalTrans: <buy> not found under <finalTrans>.");
	    return -1;
	}

	if (sell==null){
	    log(1, "aim2Scorer::readFinalTrans: <sell> not found under <finalTrans>.");
	    return -1;
	}

	if (agent==null){
	    log(1, "aim2Scorer::readFinalTrans: <agentID> not found under <finalTrans>.");
	    return -1;
	}

	aim2AgentHolding ah = (aim2AgentHolding)m_holdings.get(agent);
	if (ah==null){
	    log(1, "aim2Scorer::readFinalTrans: log file is corrupted, cannot find designated user when trying to update the holdings.");
	    return -1;
	}
	Double exp = (Double)m_expenses.get(agent);
	if (exp==null){
	    log(1, "aim2Scorer::readFinalTrans: log file is corrupted, cannot find designated user when trying to update the expenses");
	    return -1;
	}
	int aucid, type, day, quantity;
	double price;

	List list = buy.getChild("list").getChildren();
	for (Iterator it=list.iterator(); it.hasNext(); ){
	    Element tuple = (Element)it.next();
	    try {
		aucid = Integer.parseInt(tuple.getChildTextTrim("auctionID"));
		String strPrice = tuple.getChildTextTrim("price");
		price = Double.parseDouble(strPrice);
		quantity = Integer.parseInt(tuple.getChildTextTrim("quantity"));
		String tag = (String)m_aucID2Tuple.get(Integer.toString(aucid));
		String[] strs = tag.split("-");
		type = Integer.parseInt(strs[0]);
		day = Integer.parseInt(strs[1]);
		// A buy adds the quantity to that resource and day, and adds price times quantity to
		// expenses; for example, buying 2 at 10.5 adds 21.0.
		ah.setHolding(type, day, ah.getHolding(type, day)+quantity);
		exp = new Double(exp.doubleValue()+(price*quantity));
	    } catch (NumberFormatException e){
		log(1, "aim2Scorer::readFinalTrans: wrong number format");
		e.printStackTrace();
		return -1;
	    }
	}
	
	list = sell.getChild("list").getChildren();
	for (Iterator it=list.iterator(); it.hasNext(); ){
	    Element tuple = (Element)it.next();
	    try {
		aucid = Integer.parseInt(tuple.getChildTextTrim("auctionID"));
		price = Double.parseDouble(tuple.getChildTextTrim("price"));
		quantity = Integer.parseInt(tuple.getChildTextTrim("quantity"));
		String tag = (String)m_aucID2Tuple.get(Integer.toString(aucid));
		String[] strs = tag.split("-");
		type = Integer.parseInt(strs[0]);
		day = Integer.parseInt(strs[1]);
		// A sell subtracts both, so a holding can drop below zero, which writeHoldings later
		// penalizes.
		ah.setHolding(type, day, ah.getHolding(type, day)-quantity);
		exp = new Double(exp.doubleValue()-(price*quantity));
	    } catch (NumberFormatException e){
		log(1, "aim2Scorer::readFinalTrans: wrong number format");
		e.printStackTrace();
		return -1;
	    }
	}
	// ah was changed in place, but the running total is a new Double and must be stored back to be
	// seen by generateScore.
	m_holdings.put(agent, ah);
	m_expenses.put(agent, exp);

	return 0;
    }

    /**
     * Overwrites aim2.data in the scorer directory with one agent's task values, deadlines,
     * resource use and holdings, and returns the holdings penalty.
     */
    protected double writeData (String agent) throws IOException{
	File out = new File(m_scorerDir+"/aim2.data");
	FileWriter fw = new FileWriter(out);
	PrintWriter pw = new PrintWriter(fw);

	pw.println("data;");

	// write preferences
	writePref(pw, agent);
	double p = writeHoldings(pw, agent);
	
	fw.close();
	return p;
    }
    
    /**
     * Writes indexed tables for tasks 1 to 5. TaskResource is a 5-by-4 table whose column j is the
     * task's use of resource j in getUse order. All five agent-i entries must exist in m_prefs.
     */
    protected void writePref (PrintWriter pw, String agent){

	pw.println("param TaskValue");
	for (int i=1; i<=5; i++){
	    String tag = agent+"-"+i;
	    aim2TaskPref tp = (aim2TaskPref)m_prefs.get(tag);
	    pw.print("["+i+"] "+tp.getValue()+" ");
	}	
	pw.println(";");

	pw.println("param TaskDeadline");
	for (int i=1; i<=5; i++){
	    String tag = agent+"-"+i;
	    aim2TaskPref tp = (aim2TaskPref)m_prefs.get(tag);
	    pw.print("["+i+"] "+tp.getDeadline()+" ");
	}	
	pw.println(";");

	pw.println("param TaskResource");
	for (int i=1; i<=5; i++){
	    String tag = agent+"-"+i;
	    aim2TaskPref tp = (aim2TaskPref)m_prefs.get(tag);
	    for (int j=1; j<=4; j++){
		pw.print("["+i+", "+j+"] "+tp.getUse(j)+" ");
	    }	
	    pw.println("");
	}
	pw.println(";");
    }

    /**
     * Writes the 4-by-6 Holdings table, resource row by day, from the post-trade holdings and
     * returns the total penalty for negative cells.
     */
    protected double writeHoldings (PrintWriter pw, String agent){
	int h;
	aim2AgentHolding ah = (aim2AgentHolding)m_holdings.get(agent);
	double ret = 0.0;

	pw.println("param Holdings\n");
	for (int i=1; i<=4; i++){
	    for (int j=1; j<=6; j++){
		h = ah.getHolding(i, j);
		// negative holdings are penalized and written as zero
		if (h<0) {
		    // Each unit short costs 200, so a holding of -3 adds 600 to the returned penalty.
		    ret += (-200*h);
		    h = 0;
		}
		pw.print(" ["+i+","+j+"] "+h);
	    }
	    pw.println("");
	}
	pw.println(";");
	return ret;
    }

    /**
     * Expects the utility on the first line, then one line for each task 1 to 5 with six
     * comma-separated 0/1 day flags. The task's day is the 1-based column of the last 1, or 0 if
     * there is none, so 0,0,1,0,0,0 gives day 3. Returns -1 on a missing file, a missing line or a
     * wrong column count.
     */
    protected int getAlloc(aim2AgentAlloc alloc){

	File file = new File(m_scorerDir+"/aim2.alloc");
	if (!file.canRead()){
	    log(1, "aim2Scorer::getAlloc: cannot read aim2.alloc: "+file.getAbsolutePath());
	    return -1;
	}

	try {
	    FileReader fr = new FileReader(file);
	    BufferedReader in = new BufferedReader(fr);

	    String line = in.readLine();
	    
	    if (line!=null){
		alloc.setUtility(Double.parseDouble(line));
		
		for (int i=1; i<=5; i++){
		    line = in.readLine();
		    String[] list = (line == null) ? null : line.split(",");
		    int day = 0;
		    if (list == null){
			log(1, "aim2Scorer::getAlloc: corrupted aim2.alloc.");
			return -1;
		    }

		    if (list.length!=6){
			log(1, "aim2Scorer::getAlloc: corrupted aim2.alloc.");
			return -1;
		    }

		    for (int j=0; j<6; j++){
			int num = Integer.parseInt(list[j]);
			if (num == 1) day = j + 1;
		    }
		    alloc.setAlloc(i,day);
		}	
	    } else {
		log(1, "aim2Scorer::getAlloc: utility not found in aim2.alloc.");
		return -1;
	    }
	    fr.close();
	} catch (FileNotFoundException e){
	    log(1, "aim2Scorer::getAlloc: cannot find aim2.alloc.");
	    e.printStackTrace();
	    return -1;
	} catch (IOException e){
	    log(1, "aim2Scorer::getAlloc: error reading aim2.alloc.");
	    e.printStackTrace();
	    return -1;
	}
	return 0;
    }


    /**
     * Takes a single game number and builds every file path under the configured past-games
     * directory; run from bin/, with the system manager's settings in sysman.conf.
     */
    public static void main(String[] args) throws Exception {

	// With a wrong argument count it prints the usage line and exits with status 0.
	if (args.length != 1){
	    System.out.println("usage: ab3d.games.aim2.aim2Scorer <game number>");
	    System.exit(0);
	}

	AB3DGlobFactory.init(AB3DGlobFactory.CONFIG, "sysman.conf");
	aim2Scorer scorer = new aim2Scorer();
	scorer.setLog(new Log(2, AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "SYSTEM_MANAGER_LOG_DIR"), "scorer_%.log", true));
	scorer.setScorerDir(AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "SCORER_BIN_DIR"));
	String logFilename = AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "PAST_GAMES_DIR")+"/"+args[0]+"/ab3d.log";
	String xmlFilename = AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "PAST_GAMES_DIR")+"/"+args[0]+"/alloc.xml";
	String xslFilename = AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "GAME_DATA_DIR")+"/games/aim2/aim2.xsl";
	String htmlFilename = AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "PAST_GAMES_DIR")+"/"+args[0]+"/"+args[0]+".html";

	// The HTML step reads the XML file that generateScore writes, so the two calls must stay in
	// this order.
	scorer.generateScore(logFilename, xmlFilename);
	scorer.generateHtmlPage(xmlFilename, xslFilename, htmlFilename);
    }	
}
