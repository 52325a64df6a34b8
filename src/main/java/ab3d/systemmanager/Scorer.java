package ab3d.systemmanager;

import ab3d.util.Log;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/** Methods to be implemented by a scorer for a TAC game variant. */
public abstract class Scorer {

    /** List of agents. */
    protected ArrayList m_agent;
    /** HashMap from auctionID to m_auctionIDtuple. */
    protected HashMap m_aucID2Tuple;
    /** List of client preferences. <br>
    <b>Key =</b> agent ID, <b>value =</b> m_iADAgent. */
    protected HashMap m_prefs;
    /** List of initial holdings. <br>
    <b>Key =</b> agent ID, <b>value =</b> m_iADAgent. */
    protected HashMap m_holdings;
    /** List of initial endowments. <br>
    <b>Key =</b> agent ID, <b>value =</b> m_iADAgent. */
    protected HashMap m_endow;
    /** List of expenses, i.e. the total price of all the bids an agent submitted. <br><b>Key =</b> agent ID, <b>value =</b> a Double object reprensenting the expenses(in cents). */
    protected HashMap m_expenses;
    /** List of agent events. 
    <b>Key =</b> event ID, <b>value =</b> m_eventMessage. */
    protected HashMap m_events;
    /**
     * Cleared together with the other maps in init(), so each log starts with no commit data.
     */
    protected HashMap m_commits;
    /**
     * Set only when the log contains a gameInfo line. Stays null otherwise, and init() does not
     * reset it.
     */
    protected String m_gameID;
    protected Long m_startTime;
    protected Long m_endTime;

    protected String m_scorerDir = "";
    /**
     * Static, so all Scorer instances share one log, and setLog on any instance replaces it for
     * every one.
     */
    protected static Log m_log;


    /** Calculate the score and store a xml file in the output directory.
    @param logFilename Filename of the log
    @param dir Output directory 
    @return 0 if success, -1 if error */
    public abstract int generateScore(String logFilename, String dir); 
    /**
     * Each read* method returns 0 on success. Any other value makes readLog stop at that line and
     * return -1.
     */
    protected abstract int readAuctionID(Element rootElement);
    protected abstract int readGameParam(Element rootElement);
    protected abstract int readFinalTrans(Element rootElement);
    protected abstract int readTrans(Element rootElement);
    protected abstract int readEvents(Element rootElement);
    protected abstract int readCommitInfo(Element rootElement);

    /** Constructor. Initialize private variables. */
    public Scorer() {
	m_agent = new ArrayList();
	m_aucID2Tuple = new HashMap();
	m_prefs = new HashMap();
	m_holdings = new HashMap();
	m_endow = new HashMap();
	m_expenses = new HashMap();
	m_events = new HashMap();
	m_commits = new HashMap();

        init();
    }

    /** Constructor, same as before. */
    public Scorer(int id) {
        // The id is ignored
	m_agent = new ArrayList();
	m_aucID2Tuple = new HashMap();
	m_prefs = new HashMap();
	m_holdings = new HashMap();
	m_endow = new HashMap();
	m_expenses = new HashMap();
	m_events = new HashMap();
	m_commits = new HashMap();

	init();
    }

    /** Initialize the class for a new log */
    protected void init() {
	// Empties every collection so the same scorer can process another log. m_gameID and the two
	// times are not reset here.
	m_agent.clear();
	m_aucID2Tuple.clear();
	m_prefs.clear();
	m_holdings.clear();
	m_endow.clear();
	m_expenses.clear();
	m_events.clear();
	m_commits.clear();
    }

    /** Set the log for the application. */
    public void setLog(Log l) {
        m_log = l;
    }

    /** Set the scorer's working directory. 
    @param dir The scorer's working directory.
    */
    public void setScorerDir(String dir) {
        m_scorerDir = dir;
    }

    /** Log a message. 
    @param level Logging level, see class Log.
    @param msg Message to be logged.
    */
    public static void log(int level, String msg) {
        // Requires setLog to have been called first. Otherwise m_log is null and this throws
        // NullPointerException.
        m_log.log(level, msg);
    }

    /** Generate an HTML page from the xml file.
    @param xmlFilename Name of the xml file with the score.
    @param xslFilename Name of the xsl file.
    @param htmlFilename Name of the html file.
    */
    public int generateHtmlPage(String xmlFilename, String xslFilename, String htmlFilename) {
        try {
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = 
                tFactory.newTransformer(new StreamSource(xslFilename));

            FileOutputStream out = new FileOutputStream(htmlFilename);
            try {
                transformer.transform(new StreamSource(xmlFilename), new StreamResult(out));
            } finally {
                out.close();
            }

        } catch (FileNotFoundException e) {
            log(1, "xsl file not found: " + xslFilename);
            return -1;
        } catch (IOException e) {
            log(1, "Scorer::readLog: error writing file.");
            return -1;
        } catch (TransformerException e) {
            log(1, "Scorer::readLog: transformer error.");
            return -1;
        }

        return 0;
    }

    /** This method calls all the read* methods*/
    protected int readLog(String filename) {
        // Open the file
        log(2, "Scorer::readLog: Reading log file: " + filename);
        File fin = new File(filename);
        // Checked up front so an unreadable log gives -1 with a message instead of an exception
        // from FileReader.
        if (!fin.exists() || !fin.canRead()) {
            log(1, "Scorer::readLog: cannot open file: " + filename);
            return -1;
        }

        FileReader fr;
        try {
            fr = new FileReader(fin);
        } catch (FileNotFoundException e) {
            log(1, "Scorer::readLog: file not found: " + filename);
            e.printStackTrace();
            return -1;
        }
        BufferedReader in = new BufferedReader(fr);

        // Load the data in memory
        try {
            String line;
            while ((line = in.readLine() ) != null) {

                // If the line doesn't contain the following then continue
                boolean bContain = false;
                // A cheap substring filter: only lines containing one of these eight opening tags
                // are parsed as XML. All other lines are skipped.
                if(line.indexOf("<agent>") != -1) bContain = true;
                if(line.indexOf("<getGameAuctionIDs>") != -1) bContain = true;
                if(line.indexOf("<getGameParams>") != -1) bContain = true;
                if(line.indexOf("<finalTrans>") != -1) bContain = true;
                if(line.indexOf("<gameInfo>") != -1) bContain = true;
                if(line.indexOf("<putTrans>") != -1) bContain = true;
                if(line.indexOf("<getEvents>") != -1) bContain = true;
                if(line.indexOf("<getCommitInfo>") != -1) bContain = true;
                if (!bContain) continue;

                // Split the line in 2 using | as a delimiteur                
                String strs[] = line.split("\\|");

                // The '|' is escaped because split takes a regex. Only lines with exactly two
                // fields are used, e.g. "123|<agent>...</agent>". A line with a second '|' gives
                // three fields and is skipped.
                if (strs.length == 2) {
                    String xml = strs[1];
                    // XML declaration lines carry no data and are skipped.
                    if (xml.startsWith("<?xml version=")) continue;

                    // Create a Element object initialized with the xml;
                    Element rootElement = null;
                    try {
                        SAXBuilder builder = new SAXBuilder();
                        // Do not resolve external entities
                        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        Document doc = 
                            builder.build(new CharArrayReader(xml.toCharArray()));
                        
                        rootElement = doc.getRootElement();

                    } catch (Exception e) {
                        // One malformed message aborts the whole log with -1. Data already
                        // collected stays in the maps.
                        log(1, 
                            "Scorer::readLog: error processing xml: " +xml+ e);
                        e.printStackTrace();
                        return -1;
                    }

                    String tag = rootElement.getName();

                    // Process according to the tag
                    if (tag.equals("agent")) {
                        // A missing or non-numeric id throws NumberFormatException, which is not
                        // caught here. Agents with id -100 or below are not recorded.
                        if (Integer.parseInt(rootElement.getChildTextTrim("id")) 
                            > -100) {
                          String agent = rootElement.getChildTextTrim("id");
                          m_agent.add(agent);
                          // Every recorded agent starts with zero expenses.
                          m_expenses.put(agent, new Double(0));
                        }
                    } else if (tag.equals("getGameAuctionIDs")) {
                        if (readAuctionID(rootElement) != 0) return -1;
                    } else if (tag.equals("getGameParams")) {
                        if (readGameParam(rootElement) != 0) return -1;
                    } else if (tag.equals("finalTrans")) {
                        if (readFinalTrans(rootElement) != 0) return -1;
                    } else if (tag.equals("gameInfo")) {
                        m_gameID = rootElement.getChildTextTrim("id");
                        // Missing or non-numeric times throw NumberFormatException out of readLog.
                        m_startTime = new Long(rootElement.getChildTextTrim("startTime"));
                        m_endTime = new Long(rootElement.getChildTextTrim("endTime"));
                    } else if (tag.equals("putTrans")) {
                        if (readTrans(rootElement) != 0) return -1;
                    } else if (tag.equals("getEvents")) {
                        if (readEvents(rootElement) != 0) return -1;
                    } else if (tag.equals("getCommitInfo")) {
                        if (readCommitInfo(rootElement) != 0) return -1;
                    }
                }
            } // end while

        } catch (IOException e) {
            log(1, "Scorer::readLog: error reading file.");
            e.printStackTrace();
            return -1;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }

        // Returns 0 only after every line up to end of file was read without error.
        return 0;
    }

}
