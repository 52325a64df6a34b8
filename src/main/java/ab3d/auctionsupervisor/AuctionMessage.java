/*
 * Parses one XML control message into fields inside its constructor; the getters then only read
 * those fields back. Messages rooted at auctionControl carry an action and an integer auctionID. A
 * stop action also needs the implementation type and name, and a start action needs those plus the
 * defauction element, kept as serialized XML text, and the auctionConfig ports, hosts and start
 * time. Messages rooted at supervisorControl carry only an action. Fields a message does not carry
 * keep their defaults of null or 0.
 */
package ab3d.auctionsupervisor;

import java.io.CharArrayReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * 
 * Parses an XML control message into its components.
 * The components are available through separate getters.
 *
 */

public class AuctionMessage {

    /**
     * The whole parsed message, left available after the constructor returns.
     */
    public Document doc;
    
    /**
     * Root element names accepted by the constructor; getMessageType returns one of the first two.
     */
    public static final String AUCTION_CONTROL = "auctionControl";
    public static final String SUPERVISOR_CONTROL = "supervisorControl";
    public static final String AUCTION_CLASS = "class";

    private String m_messageType;
    private String m_action;
    private int    m_id;
    private String m_implementationType;
    private String m_implementationName;
    /**
     * The defauction element rendered back to an XML string; it is set only for start actions.
     */
    private String m_auctionParams;
    private int    m_listenPort;
    private String m_systemCacheHost;
    private int    m_systemCachePort;
    private String m_agentManagerHost;
    private int    m_agentManagerPort;
    private long   m_startTime;

    /**
     * A missing required element, or a number that Integer.parseInt or Long.parseLong rejects,
     * aborts construction, so a successfully built object has every field its action requires.
     */
    public AuctionMessage(String messageString) throws Exception {
		try {
    		/* Get the whole document */
    		SAXBuilder builder = new SAXBuilder();
    		/* Do not resolve external entities */
    		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		doc = builder.build(new CharArrayReader (messageString.toCharArray()));
    
    		/* Get the root element */
    		Element root = doc.getRootElement();
    		String rootName = root.getName();

                if (rootName.equals(AUCTION_CONTROL)) {
                    m_messageType = AUCTION_CONTROL;
		    /* Get the remaining elements */
		    Element curElement = root.getChild("action");
		    if (curElement == null) throw new Exception ("action does not exist");
		    // getTextTrim drops surrounding whitespace, so an action of " start " still matches
		    // the exact, case-sensitive comparisons with stop and start below.
		    m_action = curElement.getTextTrim();

            curElement = root.getChild("auctionID");
		    if (curElement == null) throw new Exception ("auctionID does not exist");
		    // auctionID must be a decimal int; text such as 12a throws NumberFormatException,
		    // which the outer catch wraps.
		    m_id = Integer.parseInt(curElement.getTextTrim());

            // Any other action value is accepted with only the action and ID filled in.
            if (m_action.equals("stop")) {
                curElement = root.getChild("auctionImplementation");
                if (curElement == null) throw new Exception ("auctionImplementation does not exist");
                // An auctionImplementation element with no child elements is rejected before type
                // and name are looked up.
                if (curElement.getChildren().size() <= 0) throw new Exception ("auctionImplementation malformed");

                Element subElement = curElement.getChild("type") ;
                if (subElement == null) throw new Exception ("implementation type does not exist");
                m_implementationType = subElement.getTextTrim();

                subElement = curElement.getChild("name") ;
                if (subElement == null) throw new Exception ("implementation name does not exist");
                m_implementationName = subElement.getTextTrim();
            }

            if (m_action.equals("start")) {
                curElement = root.getChild("auctionImplementation");
                if (curElement == null) throw new Exception ("auctionImplementation does not exist");
                if (curElement.getChildren().size() <= 0) throw new Exception ("auctionImplementation malformed");

                Element subElement = curElement.getChild("type") ;
                if (subElement == null) throw new Exception ("implementation type does not exist");
                m_implementationType = subElement.getTextTrim();

                subElement = curElement.getChild("name") ;
                if (subElement == null) throw new Exception ("implementation name does not exist");
                m_implementationName = subElement.getTextTrim();

                // The whole defauction element, tags included, is kept as text rather than parsed
                // into fields here.
                curElement = root.getChild("defauction");
                if (curElement == null) throw new Exception ("'defauction' does not exist");
                XMLOutputter xmlout = new XMLOutputter();
                m_auctionParams = xmlout.outputString(curElement);

                curElement = root.getChild("auctionConfig");
                if (curElement == null) throw new Exception ("auctionConfig does not exist");
                if (curElement.getChildren().size() <= 0) throw new Exception ("auctionConfig malformed");

                Element subElement1 = curElement.getChild("listenPort") ;
                if (subElement1 == null) throw new Exception ("listenPort does not exist");
                m_listenPort = Integer.parseInt(subElement1.getTextTrim());

                subElement1 = curElement.getChild("systemCacheHost") ;
                if (subElement1 == null) throw new Exception ("systemCacheHost does not exist");
                m_systemCacheHost = subElement1.getTextTrim();

                subElement1 = curElement.getChild("systemCachePort") ;
                if (subElement1 == null) throw new Exception ("systemCachePort does not exist");
                m_systemCachePort = Integer.parseInt(subElement1.getTextTrim());

                subElement1 = curElement.getChild("agentManagerHost") ;
                if (subElement1 == null) throw new Exception ("agentManagerHost does not exist");
                m_agentManagerHost = subElement1.getTextTrim();

                subElement1 = curElement.getChild("agentManagerPort") ;
                if (subElement1 == null) throw new Exception ("agentManagerPort does not exist");
                m_agentManagerPort = Integer.parseInt(subElement1.getTextTrim());

                subElement1 = curElement.getChild("startTime") ;
                if (subElement1 == null) throw new Exception ("startTime does not exist");
                // startTime is parsed as a long; its unit is not interpreted here.
                m_startTime = Long.parseLong(subElement1.getTextTrim());

            }
		}
                /* supervisorControl */
                else if (rootName.equals(SUPERVISOR_CONTROL)) {
                    m_messageType = SUPERVISOR_CONTROL;
		    /* Get the remaining elements */
		    Element curElement = root.getChild("action");
		    if (curElement == null) throw new Exception ("action does not exist");
		    m_action = curElement.getTextTrim();
		}
    	        else {
                    throw new Exception ("Invalid Message: invalid root");
                }
	} catch (Exception e) {
	    // Rethrowing as new Exception(e.toString()) keeps the original class name and message in
	    // the text but drops the original type and stack trace, so callers see one exception type.
	    throw new Exception(e.toString());
	}
    }

    /**
     * Always AUCTION_CONTROL or SUPERVISOR_CONTROL, because any other root makes the constructor
     * throw.
     */
    public String getMessageType() { return m_messageType; }

    public String getAction() { return m_action; }

    public int getID() { return m_id; }

    public String getImplementationType() { return m_implementationType; }

    public String getImplementationName() { return m_implementationName; }

    public String getAuctionParams() { return m_auctionParams; }

    public int getListenPort() { return m_listenPort; }

    public String getSystemCacheHost() { return m_systemCacheHost; }    

    public int getSystemCachePort() { return m_systemCachePort; }

    public String getAgentManagerHost() { return m_agentManagerHost; }

    public int getAgentManagerPort() { return m_agentManagerPort; }

    public long getStartTime() { return m_startTime; }

    /**
     * Dumps every field to standard output, including the ones the message type leaves at null or
     * 0.
     */
    public void print() {

        System.out.println ("messageType: " + m_messageType);
        System.out.println ("action: "+m_action);
        System.out.println ("ID: "+m_id);
        System.out.println ("implementationType: "+m_implementationType);
        System.out.println ("implementationName: "+m_implementationName);
        System.out.println ("auctionParams: "+m_auctionParams);
        System.out.println ("listenPort: "+m_listenPort);
        System.out.println ("systemCacheHost: "+m_systemCacheHost);
        System.out.println ("systemCachePort: "+m_systemCachePort);
        System.out.println ("agentManagerHost: "+m_agentManagerHost);
        System.out.println ("agentManagerPort: "+m_agentManagerPort);
        System.out.println ("startTime: "+m_startTime);
       
    }

}
