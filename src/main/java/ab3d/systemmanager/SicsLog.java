/*
 * Turns each XML message handed to write into at most one comma-separated line of sics_applet.log.
 * write parses the message, picks a printer from the root element's name, and the printer writes
 * one record and flushes. Every record starts with a time in seconds and a one-letter record type.
 * open must succeed first; until then, and after close, write drops every message. The
 * getGameParams printer also reads the game and agent IDs from the string given to
 * setAdditionalParams, since these are not in that message.
 */
package ab3d.systemmanager;

import java.io.CharArrayReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/** CustomLog for the SICS applet. */
public class SicsLog implements CustomLog {

    /**
     * Separates fields within a record; printBid also swaps spaces in the bid string for it, so a
     * bid's values become extra trailing fields.
     */
    private static final String DELIM = ",";
    private PrintWriter m_log;
    private boolean m_logOpen = false;
    /**
     * Text holding gameID and agentID elements, read only by printClientPrefs; it must be set
     * before a getGameParams message arrives, because getValue calls indexOf on it.
     */
    private String m_additionalParams;

    /**
     * Package-private; the object writes nothing until open has created the file.
     */
    SicsLog() {
    }

    /** Open the log in the given directory. */
    public void open(String logDir) {
        String fName = logDir + "/sics_applet.log";
        try {
            // FileWriter without the append flag truncates any log already in logDir, so each open
            // starts an empty file.
            FileWriter fw = new FileWriter(fName);
            m_log = new PrintWriter(fw);
            m_logOpen = true;
        } catch (IOException e) {
            SystemManager.log(2, "sm", "SicsLog::open: error opening log file: " + fName);
            // On failure the flag stays false, so later write calls return at once instead of
            // using a missing writer.
            m_logOpen = false;
        }
    }

    /** Set additional parameters that cannot be sent in the xml message. */
    public void setAdditionalParams(String s) {
        m_additionalParams = s;
    }

    public boolean isOpen() {
        return m_logOpen;
    }

    public void close() {
        // Only valid after a successful open; SystemCacheLog.closeLogs calls it only when isOpen
        // is true.
        m_log.close();
        m_logOpen = false;
    }

    /** Retrieve the value contained by the given XML element in the 
     * given message.
	 * @return The value of the XML element or the empty string if none or error.
     */
    private String getValue(String msg, String element) {
        // Finds the first opening and first closing tag by plain text search, not by parsing. For
        // msg "<a>x</a>" and element "a": pos1 is 0, pos2 is 4, and the substring from 0+1+2=3 to
        // 4 is "x". It never returns null.
        int pos1 = msg.indexOf("<" + element + ">");
        int pos2 = msg.indexOf("</" + element + ">");
        if (pos1 == -1 || pos2 == -1) {
            return "";
        } else {
            return msg.substring(pos1 + element.length() + 2, pos2);
        }
    }

    /** Retrieve the position of last character from the XML element in the 
	 * message.
	 * @return The position of the last character corresponding to the last
	 * character of the last matching XML element or -1 if it cannot be found.
     */
    private int getFinalValPos(String msg, String element) {
        String s = "</" + element + ">";
        // For "<a>x</a>rest" and "a", pos is 4 and the result is 8, the index just past "</a>",
        // which the list printers use to cut off the tuple they have consumed.
        int pos = msg.indexOf(s);
        if (pos == -1) return -1;
        else return pos + s.length();
    }
    
    /** Write the xml message to the log. */
    public void write(String xmlMsg) {

        // Messages that arrive while the log is closed are discarded, not queued.
        if (!m_logOpen) return;

        // Create a Element object initialized with the xml;
        Element rootElement = null;
        try {
            SAXBuilder builder = new SAXBuilder();
            // Do not resolve external entities
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = 
                builder.build(new CharArrayReader(xmlMsg.toCharArray()));
            
            rootElement = doc.getRootElement();

        } catch (Exception e) {
            // Malformed XML is logged at level 1 and skipped, and no record is written for it.
            SystemManager.log(1,"sm","SystemCacheLog::writeCustom: error processing xml: " +xmlMsg+ e);
            return;
        }

        // Find the opcode
        String opcode = rootElement.getName();

        if (opcode == null) {
            SystemManager.log(1,"sm","SystemCacheLog::writeCustom: no opcode in message: " +xmlMsg);
            return;
        }

        // Process according to the opcode
        if (opcode.equals("player")){
            printAgent(rootElement);
        } else if (opcode.equals("putQuote")) {
            printQuote(rootElement);
        } else if (opcode.equals("gameInfo")) {
            printGameInfo(rootElement);
        } else if (opcode.equals("auctionClosed")) {
            printAuctionClosed(rootElement);
        } else if (opcode.equals("gameEnded")) {
            printGameEnded(rootElement);
        } else if (opcode.equals("putTrans")) {
            printTrans(rootElement);
        } else if (opcode.equals("getGameAuctionIDs")) {
            // These two printers get the raw text rather than the element tree because they walk
            // repeated tuples with getValue and getFinalValPos.
            printGameAuctionIDs(xmlMsg);
        } else if (opcode.equals("getGameParams")) {
            printClientPrefs(xmlMsg);
        } else if (opcode.equals("putBid")) {
            // Any other root name writes nothing.
            printBid(rootElement);
        }
    }

    /** Write a bid to the log. */
    public void printBid(Element rootElement) {
        // JDOM returns null for a missing child, so a bid that lacks any of the seven fields is
        // dropped without a record.
        String val1 = rootElement.getChildTextTrim("timeProcessed");
        if (val1 == null) return;
        String val2 = rootElement.getChildTextTrim("bidID");
        if (val2 == null) return;
        String val3 = rootElement.getChildTextTrim("agentID");
        if (val3 == null) return;
        String val4 = rootElement.getChildTextTrim("auctionID");
        if (val4 == null) return;
        String val5 = rootElement.getChildTextTrim("processingState");
        if (val5 == null) return;
        String val6 = rootElement.getChildTextTrim("bidType");
        if (val6 == null) return;
        String val7 = rootElement.getChildTextTrim("bidString");
        if (val7 == null) return;

        // Re-format the bid string:
        // Remove parenthesis
        val7 = val7.replaceAll("[(]", "");
        // Example: a bid string "(2 150)" loses its parentheses to give "2 150", then becomes
        // "2,150".
        val7 = val7.replaceAll("[)]", "");
        // Replace space with a delim
        val7 = val7.replaceAll(" ", DELIM);

        long val = 0;
        try {
            // timeProcessed is in milliseconds; dividing by 1000 gives seconds, e.g. 12345678
            // gives 12345. A non-numeric value drops the record.
            val = Long.parseLong(val1.trim()) / 1000;
        } catch (NumberFormatException e) {
            return;
        }

        // Record: seconds,b,bidID,agentID,auctionID,bidType,processingState, then the bid values;
        // bidType comes before processingState.
        m_log.println(val + DELIM
                      + 'b' + DELIM
                      + val2 + DELIM
                      + val3 + DELIM
                      + val4 + DELIM
                      + val6 + DELIM
                      + val5 + DELIM
                      + val7);
        m_log.flush();
    }

    /** Write client preferences to the log. */
    public void printClientPrefs(String xmlMsg) {

        Date now = new Date();
        String e1 = "";
        String e2 = "";
        String e3 = "";
        String gameID = "error";
        String agentID = "error";

        String p = getValue(m_additionalParams, "gameID");
        if (p != null) gameID = p;
        p = getValue(m_additionalParams, "agentID");
        if (p != null) agentID = p;
        
        // Agent 0 gets no preference record, matching printAgent, which also skips ID 0.
        if (agentID.equals("0")) return;

        // Uses the current clock, not a time from the message, because getGameParams has no
        // timestamp field.
        String logStr = (now.getTime() / 1000) + DELIM 
            + 'c' + DELIM 
            + gameID + DELIM
            + agentID + DELIM;

        // Each pass handles the first clientPrefTuple left in xmlMsg, then cuts it off; when none
        // is left the whole line is written, so one message gives exactly one line.
        while(true) {
            
            String str = getValue(xmlMsg, "clientPrefTuple");
            int n = getFinalValPos(xmlMsg, "clientPrefTuple");
            
            if (n == -1) {
                m_log.println(logStr);
                m_log.flush();
                return;
            }
            
            String subXml = xmlMsg;            
            // Reads the prices of up to three typePriceTuple elements, scanning forward from the
            // start of the remaining message text into e1, e2 and e3 in order.
            for (int i = 0; i != 3; i++) {
                String s1 = getValue(subXml, "typePriceTuple");
                int n1 = getFinalValPos(subXml, "typePriceTuple");
                
                if (n1 == -1) break;
                if (i == 3) break;
                
                subXml = subXml.substring(n1, subXml.length());
                                
                String type = getValue(s1, "type");
                
                if (i == 0) e1 = getValue(s1, "price");
                else if (i == 1) e2 = getValue(s1, "price");
                else if (i == 2) e3 = getValue(s1, "price");                
            }

            String arrival = getValue(str, "arrival");
            String departure = getValue(str, "departure");
            String hotel = getValue(str, "hotel");

            // Each client adds six fields, each followed by a delimiter, so the line ends with a
            // comma, e.g. "T,c,G,A,1,3,1,p1,p2,p3,".
            logStr += arrival + DELIM
                + departure + DELIM
                + hotel + DELIM
                + e1 + DELIM
                + e2 + DELIM
                + e3 + DELIM;
                
            // Dropping everything through this tuple's closing tag makes the next getValue find
            // the next tuple.
            xmlMsg = xmlMsg.substring(n, xmlMsg.length());
        }
    }

    /** Write the list of auctions in the game to the log. */
    public void printGameAuctionIDs(String xmlMsg) {

        Date now = new Date();
        String id;

        // Record: seconds,u, then for each auction its ID, type and day, each followed by a
        // delimiter.
        String logStr = (now.getTime() / 1000) + DELIM 
            + 'u' + DELIM;

        while(true) {
            
            String str = getValue(xmlMsg, "TACAuctionTuple");
            int n = getFinalValPos(xmlMsg, "TACAuctionTuple");
            
            if (n == -1) {
                m_log.println(logStr);
                m_log.flush();
                return;
            }
            
            String type = getValue(str, "type");
            String day = getValue(str, "day");
            id = getValue(str, "ID");
            logStr += id + DELIM
                + type + DELIM
                + day + DELIM;
                
            // Cuts off the consumed TACAuctionTuple so the loop moves on; it ends when
            // getFinalValPos returns -1.
            xmlMsg = xmlMsg.substring(n, xmlMsg.length());
        }
    }

    /** Write a transaction to the log. */
    public void printTrans(Element rootElement) {
        String val1 = rootElement.getChildTextTrim("buyer");
        if (val1 == null) return;
        String val2 = rootElement.getChildTextTrim("seller");
        if (val2 == null) return;
        String val3 = rootElement.getChildTextTrim("auctionID");
        if (val3 == null) return;
        String val4 = rootElement.getChildTextTrim("quantity");
        if (val4 == null) return;
        String val5 = rootElement.getChildTextTrim("price");
        if (val5 == null) return;
        String val6 = rootElement.getChildTextTrim("clearTime");
        if (val6 == null) return;

        long val = 0;
        try {
            // clearTime is in milliseconds and becomes seconds; a non-numeric value drops the
            // transaction.
            val = Long.parseLong(val6.trim()) / 1000;
        } catch (NumberFormatException e) {
            return;
        }

        // Record: seconds,t,buyer,seller,auctionID,quantity,price.
        m_log.println(val + DELIM
                      + 't' + DELIM
                      + val1 + DELIM
                      + val2 + DELIM
                      + val3 + DELIM
                      + val4 + DELIM
                      + val5); 
        m_log.flush();
    }

    /** Write game ended to the log. */
    public void printGameEnded(Element rootElement) {
        String val1 = rootElement.getChildTextTrim("gameID");
        if (val1 == null) return;
        String val2 = rootElement.getChildTextTrim("timeEnded");
        if (val2 == null) return;

        long val = 0;
        try {
            val = Long.parseLong(val2.trim()) / 1000;
        } catch (NumberFormatException e) {
            return;
        }

        // Record: seconds,x,gameID, with timeEnded in milliseconds turned into seconds.
        m_log.println(val + DELIM
                      + 'x' + DELIM
                      + val1); 
        m_log.flush();
    }

    /** Write auction closed to the log. */
    public void printAuctionClosed(Element rootElement) {
        String val1 = rootElement.getChildTextTrim("auctionID");
        if (val1 == null) return;
        String val2 = rootElement.getChildTextTrim("timeClosed");
        if (val2 == null) return;

        long val = 0;
        try {
            val = Long.parseLong(val2.trim()) / 1000;
        } catch (NumberFormatException e) {
            return;
        }

        // Record: seconds,z,auctionID, with timeClosed in milliseconds turned into seconds.
        m_log.println(val + DELIM
                      + 'z' + DELIM
                      + val1); 
        m_log.flush();
    }

    /** Write game info to the log. */
    public void printGameInfo(Element rootElement) {
        String val1 = rootElement.getChildTextTrim("id");
        if (val1 == null) return;
        String val2 = rootElement.getChildTextTrim("startTime");
        if (val2 == null) return;
        String val3 = rootElement.getChildTextTrim("endTime");
        if (val3 == null) return;
        String val4 = rootElement.getChildTextTrim("type");
        if (val4 == null) return;

        Date now = new Date();

        // The leading time is the current clock; startTime and endTime are copied as given,
        // without dividing by 1000.
        m_log.println((now.getTime() / 1000) + DELIM
                      + 'g' + DELIM
                      + val1 + DELIM
                      + val2 + DELIM
                      + val3 + DELIM
                      + val4); 
        m_log.flush();
    }

    /** Write an agent to the log. */
    public void printAgent(Element rootElement) {
        String name = rootElement.getChildTextTrim("name");
        if (name == null) return;
        String id = rootElement.getChildTextTrim("id");
        if (id == null) return;

        // Agent ID 0 is excluded from the log.
        if (id.equals("0")) return;

        Date now = new Date();

        // Record: seconds,a,name,id, stamped with the current time.
        m_log.println((now.getTime() / 1000) + DELIM
                      + 'a' + DELIM
                      + name + DELIM
                      + id); 
        m_log.flush();
    }

    /** Write a quote to the log. */
    public void printQuote(Element rootElement) {
        String val1 = rootElement.getChildTextTrim("auctionID");
        if (val1 == null) return;
        String val2 = rootElement.getChildTextTrim("agentID");
        if (val2 == null) return;
        String lastAsk = rootElement.getChildTextTrim("lastAskPrice");
        // agentID and both prices must be present even though the short form does not print
        // agentID; a quote missing any of them is dropped.
        if (lastAsk == null) return;
        String lastBid = rootElement.getChildTextTrim("lastBidPrice");
        if (lastBid == null) return;
        String val5 = rootElement.getChildTextTrim("lastQuoteTime");
        if (val5 == null) return;

        long val = 0;
        try {
            val = Long.parseLong(val5.trim()) / 1000;
        } catch (NumberFormatException e) {
            return;
        }

        String hqw =
            rootElement.getChildTextTrim("hypotheticalQuantityWon");
        // Without hypotheticalQuantityWon the record is seconds,q,auctionID,ask,bid; with it,
        // agentID and that quantity are added as two more fields.
        if (hqw == null) {
            m_log.println(val + DELIM
                          + 'q' + DELIM
                          + val1 + DELIM
                          + lastAsk + DELIM
                          + lastBid); 
        } else {
            m_log.println(val + DELIM
                          + 'q' + DELIM
                          + val1 + DELIM
                          + lastAsk + DELIM
                          + lastBid + DELIM
                          + val2 + DELIM
                          + hqw); 
        }
        m_log.flush();
    }
}
