package ab3d.games.tac01;

import ab3d.systemmanager.Scorer;
import ab3d.util.Exec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

// the TAC version of the scorer
public class tac01Scorer extends Scorer
{
    // this is not used in this game
    protected int readEvents(Element element)
    {
	return 0;
    }
    // we are not suppose to use commit message in the TAC game
    protected int readCommitInfo(Element element)
    {
	return 0;
    }
    
    // save the auction IDs in a list of hashtable m_aucID2Tuple
    protected int readAuctionID(Element element)
    {
	// Maps each auction ID to a "good-day" tag, and readFinalTrans later splits that tag to find
	// the holding cell.
	log(2, "tac01Scorer::readAuctionID: Reading auction IDs");
	Element aucid = element.getChild("auctionIDs");
	if (aucid == null)
	{
	    log(1, "tac01Scorer::readAuctionID: <auctionIDs> not found under <getGameAuctionIDs>.");
	    return -1;
	}
	List list = aucid.getChild("list").getChildren();
	Iterator it = list.iterator();
	while (it.hasNext())
	{
	    Element tuple = (Element)it.next();
	    String cat = tuple.getChildTextTrim("category");
	    int type = Integer.parseInt(tuple.getChildTextTrim("type"));
	    int day = Integer.parseInt(tuple.getChildTextTrim("day"));
	    String strID = tuple.getChildTextTrim("ID");

	    // This converts the category's type into a good index between 1 and 7, matching
	    // tac01AgentHolding. For example, entertainment type 2 on day 3 gives the tag "6-3". An
	    // unknown category leaves type as it is.
	    if (cat.equals("flight"))
		type++;
	    else if (cat.equals("hotel"))
		type += 3;
	    else if (cat.equals("entertainment"))
		type += 4;

	    String tag = type + "-" + day;
	    // The lookup in readFinalTrans rebuilds the key with Integer.toString, so IDs must appear
	    // here in plain decimal form to be found.
	    m_aucID2Tuple.put(strID, tag);
	}
	return 0;
    }
    // this is not used in this game either
    protected int readTrans(Element element)
    {
	return 0;
    }
    // read game parameters, including preferences and starting allocations
    protected int readGameParam(Element element)
    {
	Element pref = element.getChild("clientPreferences");
	Element endow = element.getChild("ticketEndowments");
	String agent = element.getChildTextTrim("agent");
	log(2, "tac01Scorer::readGameParam: Reading game parameters for agent " + agent);
	if (pref == null)
	{
	    log(1, "tac01Scorer::readGameParam: <clientPreferences> not found under <getGameParams>.");
	    return -1;
	}
	if (endow == null)
	{
	    log(1, "tac01Scorer::readGameParam: <ticketEndowments> not found under <getGameParams>.");
	    return -1;
	}
	if (agent == null)
	{
	    log(1, "tac01Scorer::readGameParam: <agent> not found under <getGameParams>.");
	    return -1;
	}

	List list = pref.getChild("list").getChildren();
	Iterator it = list.iterator();
	while (it.hasNext())
	{
	    Element tuple = (Element)it.next();

	    String client = tuple.getChildTextTrim("client");
	    int arr = Integer.parseInt(tuple.getChildTextTrim("arrival"));
	    int dep = Integer.parseInt(tuple.getChildTextTrim("departure"));
	    int hpv = Integer.parseInt(tuple.getChildTextTrim("hotel"));
	    int[] epv = new int[3];

	    // loop to extract the preferenes for all entertainment tickets
	    List tlist = tuple.getChild("ticketPreferences").getChild("list").getChildren();
	    Iterator it2 = tlist.iterator();
	    while (it2.hasNext())
	    {
		Element tp = (Element)it2.next();
		int type = Integer.parseInt(tp.getChildTextTrim("type"));
		int price = Integer.parseInt(tp.getChildTextTrim("price"));
		// Entertainment type must be 1 to 3. A type missing from the list leaves its value at 0.
		epv[type - 1] = price;
	    }
	    // generate the key to store the client preferences
	    String tag = agent + "-" + client;
	    tac01ClientPref cp = new tac01ClientPref(arr, dep, hpv, epv[0], epv[1], epv[2]);
	    m_prefs.put(tag, cp);
	}

	// then we deal with the holdings of this agent
	tac01AgentHolding ah = new tac01AgentHolding();
	list = endow.getChild("list").getChildren();
	it = list.iterator();
	while (it.hasNext())
	{
	    Element tuple = (Element)it.next();
	    // here +4 is to make type an integer between 5 and 7: 5->entertainment type 1, 6->type 2, 7->type 3
	    int type = Integer.parseInt(tuple.getChildTextTrim("type")) + 4;
	    int day = Integer.parseInt(tuple.getChildTextTrim("day"));
	    int quantity = Integer.parseInt(tuple.getChildTextTrim("quantity"));
	    ah.setHolding(type, day, quantity);
	}
	// write the current holding into holding hashtable
	m_holdings.put(agent, ah);
	return 0;
    }

    // read final transactions: update holdings for each agent
    protected int readFinalTrans(Element element)
    {
	Element buy = element.getChild("buy");
	Element sell = element.getChild("sell");
	String agent = element.getChildTextTrim("agentID");
	
	// we do not care about ticket purchases by dummy agents
	if (agent != null && Integer.parseInt(agent) < -100)
	    return 0;

	log(2, "tac01Scorer::readFinalTrans: Reading final transactions for agent " + agent);
	if (buy == null)
	{
	    log(1, "tac01Scorer::readFinalTrans: <buy> not found under <finalTrans>.");
	    return -1;
	}
	if (sell == null)
	{
	    log(1, "tac01Scorer::readFinalTrans: <sell> not found under <finalTrans>.");
	    return -1;
	}
	if (agent == null)
	{
	    log(1, "tac01Scorer::readFinalTrans: <agentID> not found under <finalTrans>.");
	    return -1;
	}
	tac01AgentHolding ah = (tac01AgentHolding)m_holdings.get(agent);
	if (ah == null)
	{
	    log(1, "tac01Scorer::readFinalTrans: log file is corrupted, cannot find designated user when trying to update the holdings.");
	    return -1;
	}
	// An expense entry for the agent must already exist.
	Double exp = (Double)m_expenses.get(agent);
	if (exp == null)
	{
	    log(1, "tac01Scorer::readFinalTrans: log file is corrupted, cannot find designated user when trying to update the expenses");
	    return -1;
	}

	List list = buy.getChild("list").getChildren();
	Iterator it = list.iterator();
	while (it.hasNext())
	{
	    Element tuple = (Element)it.next();
	    try
	    {
		int aucid = Integer.parseInt(tuple.getChildTextTrim("auctionID"));
		String strPrice = tuple.getChildTextTrim("price");
		
		double price = Double.parseDouble(strPrice);
		
		int quantity = Integer.parseInt(tuple.getChildTextTrim("quantity"));
		String tag = (String)m_aucID2Tuple.get(Integer.toString(aucid));
		String[] strs = tag.split("-");
		int type = Integer.parseInt(strs[0]);
		int day = Integer.parseInt(strs[1]);
		// A sale can drive a holding below zero, and writeHoldings turns that into a penalty.
		ah.setHolding(type, day, ah.getHolding(type, day) + quantity);
		// Buys add price * quantity to the expense and sells subtract it.
		exp = new Double(exp.doubleValue() + price * quantity);
	    }
	    catch (NumberFormatException e)
	    {
		log(1, "tac01Scorer::readFinalTrans: wrong number format");
		e.printStackTrace();
		// Holding changes from earlier tuples are already in the shared ah object, but the expense
		// total from this call is never stored.
		return -1;
	    }
	}
	list = sell.getChild("list").getChildren();
	it = list.iterator();
	while (it.hasNext())
	{
	    Element tuple = (Element)it.next();
	    try
	    {
		int aucid = Integer.parseInt(tuple.getChildTextTrim("auctionID"));
		double price = Double.parseDouble(tuple.getChildTextTrim("price"));
		int quantity = Integer.parseInt(tuple.getChildTextTrim("quantity"));
		String tag = (String)m_aucID2Tuple.get(Integer.toString(aucid));
		String[] strs = tag.split("-");
		int type = Integer.parseInt(strs[0]);
		int day = Integer.parseInt(strs[1]);
		ah.setHolding(type, day, ah.getHolding(type, day) - quantity);
		exp = new Double(exp.doubleValue() - price * quantity);
	    }
	    catch (NumberFormatException e)
	    {
		log(1, "tac01Scorer::readFinalTrans: wrong number format");
		e.printStackTrace();
		return -1;
	    }
	}
	// ah is the stored object itself, but exp is a new Double, so it must be put back.
	m_holdings.put(agent, ah);
	m_expenses.put(agent, exp);
	return 0;
    }

    public int generateScore(String logFilename, String outputFilename)
    {
	init();
	// read log file first 
	if (readLog(logFilename) != 0)
	{
	    log(1, "tac01Scorer::generateScore: error reading log file: " + logFilename);
	    return -1;
	}
	log(2, "tac01Scorer::generateScore: number of agents found: " + m_agent.size());
	try
	{
	    // Entries follow m_agent order, and the XML list is written in that same order.
	    tac01AgentAlloc[] alloc = new tac01AgentAlloc[m_agent.size()];
	    // now we get the final allocation for each user
	    for (int i = 0; i < m_agent.size(); i ++)
	    {
		alloc[i] = new tac01AgentAlloc();
		String agent = (String)m_agent.get(i);
		log(2, "tac01Scorer::generateScore: Writing data file for agent " + agent);
		// Writes tac01.data into the scorer directory before the optimizer runs there. The file
		// names are fixed, so only one scoring run can use a scorer directory at a time.
		double penalty = writeData(agent);
		log(2, "tac01Scorer::generateScore: Running optimizer for agent " + agent);
		// now run the optimizer with command file tac01.run
		String cmd = m_scorerDir + "/ampl_student tac01.run";
		try
		{
		    // Runs with m_scorerDir as the working directory so "tac01.run" resolves there. The
		    // exit code is not checked, and getAlloc fails if no readable output exists.
		    Process ampl_proc = Exec.start(cmd, new File(m_scorerDir));
		    ampl_proc.waitFor();
		}
		catch (InterruptedException e)
		{
		    // An interruption is only printed, and scoring goes on to read whatever output is
		    // present.
		    e.printStackTrace();
		}
		// the optimizer writes tac01.alloc into the scorer directory: the first line
		// holds the utility, followed by 7 lines for each of the 8 clients, one line
		// per good type, each with 5 entries for the 5 days.
		log(2, "tac01Scorer::generateScore: Getting allocations for agent " + agent);
		if (getAlloc(alloc[i]) != 0)
		{
		    log(1, "tac01Scorer::generateScore: error get allocation");
		    return -1;
		}
		alloc[i].setAgentID(agent);
		alloc[i].setExpense((Double)m_expenses.get(agent));
		alloc[i].setPenalty(penalty);
		File file = new File(m_scorerDir + "/tac01.alloc");
		// Deleting the output means a failed optimizer run for the next agent cannot reuse this
		// agent's allocation.
		file.delete();
	    }

	    // now we just write up the XML
	    Element root = new Element("alloc");
	    // construct the gameID element
	    Element node = new Element("gameID");
	    node.setText(m_gameID);
	    // construct the gameType element
	    Element node1 = new Element("gameType");
	    node1.setText("tac01");
	    root.addContent(node);
	    root.addContent(node1);
	    Element list = new Element("list");
	    for (int i = 0; i < m_agent.size(); i ++)
		list.addContent(alloc[i].toXML());
	    root.addContent(list);
	    Document doc = new Document(root);
	    FileWriter fw = new FileWriter(new File(outputFilename));
	    PrintWriter out = new PrintWriter(fw);
	    XMLOutputter serializer = new XMLOutputter();
	    serializer.setOmitDeclaration(true);
	    serializer.setNewlines(true);
	    serializer.setIndent("  ");
	    serializer.output(doc, out);
	    fw.close();
	    return 0;
	}
	catch (IOException e)
	{
	    log(1, "tac01Scorer::readLog: error writing file.");
	    e.printStackTrace();
	    return -1;
	}
    }
    // write the data file for a given agent
    protected double writeData(String agent) throws IOException
    {
	File out = new File(m_scorerDir + "/tac01.data");
	FileWriter fw = new FileWriter(out);
	PrintWriter pw = new PrintWriter(fw);
	pw.println("data;");
	// write preference
	writePref(pw, agent);
	// write current holding
	double penalty = writeHoldings(pw, agent);
	fw.close();
	return penalty;
    }
    // write preferences of one user to the data file pw
    protected void writePref(PrintWriter pw, String agent)
    {
	// Written one-hot. For example, client 3 arriving on day 2 gets "[1,3,2] 1" and 0 on the other
	// days, and departures use first index 2.
	pw.println("param ArrDep");
	// First we get the arrival dates
	for (int i = 1; i <= 8; i ++)
	{
	    String tag = agent + "-" + i;
	    tac01ClientPref cp = (tac01ClientPref)m_prefs.get(tag);
	    for (int j = 1; j <= 5; j ++)
		if (cp.getArr() == j)
		    pw.print("[1," + i + "," + j + "] 1 ");
		else
		    pw.print("[1," + i + "," + j + "] 0 ");
	    pw.println("");
	    for (int j = 1; j <= 5; j ++)
		if (cp.getDep() == j)
		    pw.print("[2," + i + "," + j + "] 1 ");
		else
		    pw.print("[2," + i + "," + j + "] 0 ");
	    pw.println("");
	}
	pw.println(";");

	pw.println("param PV");
	for (int i = 1; i <= 8; i ++)
	{
	    String tag = agent + "-" + i;
	    tac01ClientPref cp = (tac01ClientPref)m_prefs.get(tag);
	    // The first indexes 3 and 5 to 7 are the good indexes of the hotel and the three
	    // entertainment types. For example, "[3,1] 80 [5,1] 40 ...".
	    MessageFormat mf = new MessageFormat("[3,{0}] {1} [5,{0}] {2} [6,{0}] {3} [7,{0}] {4}");
	    Object args[] = new Object[]{new Integer(i), new Integer(cp.getHPV()), new Integer(cp.getEPV(1)), new Integer(cp.getEPV(2)), new Integer(cp.getEPV(3))};
	    pw.println(mf.format(args));
	}

	pw.println(";");
    }
    
    // write holdings of one agent to pw
    protected double writeHoldings(PrintWriter pw, String agent)
    {
	tac01AgentHolding ah = (tac01AgentHolding)m_holdings.get(agent);
	double ret = 0;
	pw.println("param goods\n");
	// negative holdings (more sold than held) are written as zero and charged a penalty
	for (int i = 1; i <= 7; i++)
	{
	    for (int j = 1; j <= 5; j++)
	    {
		int h = ah.getHolding(i, j);
		if (h < 0)
		{
		    // penalty of 200 per missing unit
		    ret += -200 * h;
		    h = 0;
		}
		pw.print(" [" + i + "," + j + "] " + h);
	    }
	    pw.println("");
	}
	pw.println(";");
	return ret;
    }
    // create the allocation objects coming from the optimizer output
    protected int getAlloc(tac01AgentAlloc alloc)
    {
	File file = new File(m_scorerDir + "/tac01.alloc");
	if (!file.canRead())
	{
	    log(1, "tac01Scorer::getAlloc: cannot read tac01.alloc: " + file.getAbsolutePath());
	    return -1;
	}
	try
	{
	    FileReader fr = new FileReader(file);
	    BufferedReader in = new BufferedReader(fr);
	    String line = in.readLine();
	    if (line != null)
	    {
		// The expected layout is a utility line, then for each of 8 clients 7 lines of 5
		// comma-separated 0/1 values, one line per good and one value per day.
		alloc.setUtility(Double.parseDouble(line));
		// loop for all 8 satisfied clients
		for (int i = 0; i < 8; i ++)
		{
		    // A day stays 0 if no 1 appears on its line. If several 1s appear, the last day wins.
		    int day[] = new int[2], hotel;
		    hotel = 0;
		    int ent[] = new int[3];
		    // loop for all 7 ticket types, each has a list of numbers
		    for (int j = 1; j <= 7; j ++)
		    {
			line = in.readLine();
			String list[] = line.split(",");
			if (list == null)
			{
			    log(1, "tac01Scorer::getAlloc: corrupted tac01.alloc.");
			    return -1;
			}
			// Any line without exactly five values rejects the whole file.
			if (list.length != 5)
			{
			    log(1, "tac01Scorer::getAlloc: corrupted tac01.alloc.");
			    return -1;
			}
			for (int k = 0; k < 5; k ++)
			{
			    int num = Integer.parseInt(list[k]);
			    switch (j)
			    {
			    case 1:
				// arrival date
				if (num == 1)
				    day[0] = k + 1;
				break;
			    case 2:
				// departure date
				if (num == 1)
				    day[1] = k + 1;
				break;
			    case 3:
				// hotel right
				if (num == 1)
				    hotel = 1;
				break;
			    // Good 4 has no case, so its line is parsed but otherwise ignored.
			    case 5: case 6: case 7:
				// entertainment tickets, one of each type at most
				if (num == 1)
				    ent[j - 5] = 1;
				break;
			    } // of switch
			}
		    }
		    alloc.setAlloc(i, day[0], day[1], hotel, ent[0], ent[1], ent[2]);
		}
		fr.close();
	    }
	    else
	    {
		log(1, "tac01Scorer::getAlloc: utility not found in tac01.alloc.");
		return -1;
	    }
	}
	catch (FileNotFoundException e)
	{
	    log(1, "tac01Scorer::getAlloc: cannot find tac01.alloc.");
	    e.printStackTrace();
	    return -1;
	}
	catch (IOException e)
	{
	    log(1, "tac01Scorer::getAlloc: error reading tac01.alloc.");
	    e.printStackTrace();
	    return -1;
	}
	return 0;
    }
};
