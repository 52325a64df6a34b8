/*
 * Starts one auction of a game. It expands that auction's template file with the GDL parser, using
 * the game's parameters plus per-auction values. The result is wrapped in an auctionControl start
 * message, together with the auction's implementation and connection settings. That message goes
 * to the named supervisor through the system manager's supervisor proxy, and the reply's
 * commandStatus decides between 0 and -1.
 */
package ab3d.systemmanager;

import ab3d.util.AB3DGlobFactory;
import ab3d.util.Log;
import ab3d.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Starts the auctions of a game: each auction's template (a <defauction> under AUCTION_PATH) is
 * expanded with the GDL parser and sent to its supervisor in an auctionControl start message.
 * Besides the game's parameters the template may name AUCTION_ID, AUCTION_INDEX, AUCTION_PARAM
 * (the useAuctions param), BUYERS and SELLERS (the ':'-separated agent IDs).
 */
public class AuctionGenerator
{
    /**
     * Game parameters shared by every call and only read here; AUCTION_PATH and GAME_START_TIME
     * are taken from it.
     */
    private HashMap m_param;
    private Log m_log;
    private int m_systemCachePort;
    private int m_baseAuctionProxyPort;

    public AuctionGenerator(HashMap param, Log log, int systemCachePort, int baseAuctionProxyPort)
    {
        m_param = param;
        m_log = log;
        m_systemCachePort = systemCachePort;
        m_baseAuctionProxyPort = baseAuctionProxyPort;
    }

    /**
     * Start one auction on the supervisor named server; it listens on
     * BASE_AUCTION_PROXY_PORT + auctionID.
     * @return -1 on failure, 0 otherwise
     */
    public int generateAuction(int auctionID, int index, String implType, String implName,
                               String template, String param, String server,
                               String sellerIDs, String buyerIDs, String smHost, int amPort)
        throws IOException, JDOMException
    {
        // The per-auction keys go into a copy, so the shared map never holds one auction's values
        // when the next is generated.
        HashMap p = new HashMap(m_param);
        p.put("AUCTION_ID", String.valueOf(auctionID));
        p.put("AUCTION_INDEX", String.valueOf(index));
        p.put("AUCTION_PARAM", param);
        p.put("BUYERS", buyerIDs);
        p.put("SELLERS", sellerIDs);
        // Plain concatenation, so AUCTION_PATH must end with a separator: "auctions/" + "tac.xml"
        // names auctions/tac.xml, while "auctions" would give auctionstac.xml.
        String file = (String)m_param.get("AUCTION_PATH") + template;
        Element defauction = new GDLParser(null, p, m_log).walkElement(new SAXBuilder().build(new File(file)).getRootElement(), null);
        // A null result from the parser means the template produced no element to send.
        if (defauction == null) {
            m_log.log(1, "gc", "AuctionGenerator::generateAuction: cannot expand template " + file);
            return -1;
        }

        Element msg = new Element("auctionControl");
        msg.addContent(new Element("action").setText("start"));
        msg.addContent(new Element("auctionID").setText(String.valueOf(auctionID)));
        Element impl = new Element("auctionImplementation");
        impl.addContent(new Element("type").setText(implType));
        impl.addContent(new Element("name").setText(implName));
        msg.addContent(impl);
        msg.addContent(defauction);
        Element config = new Element("auctionConfig");
        // Each auction gets its own port from the base: with base 20000, auction 3 listens on
        // 20003.
        config.addContent(new Element("listenPort").setText(String.valueOf(m_baseAuctionProxyPort + auctionID)));
        // The system cache and the agent manager are both reached on the system manager's host, so
        // smHost serves both.
        config.addContent(new Element("systemCacheHost").setText(smHost));
        config.addContent(new Element("systemCachePort").setText(String.valueOf(m_systemCachePort)));
        config.addContent(new Element("agentManagerHost").setText(smHost));
        config.addContent(new Element("agentManagerPort").setText(String.valueOf(amPort)));
        config.addContent(new Element("startTime").setText((String)m_param.get("GAME_START_TIME")));
        msg.addContent(config);

        String xml = XMLUtils.elementToString(msg);
        m_log.log(2, "gc", "AuctionGenerator::generateAuction: starting auction " + auctionID + " on " + server + ": " + xml);
        // The proxy returns "" when the supervisor is unknown, not connected or fails.
        String reply = SystemManager.auctionSupervisorProxy().send(server, xml);
        String status = "";
        try {
            // An empty or malformed reply throws here and leaves status as ""; a reply without
            // commandStatus gives null.
            status = new SAXBuilder().build(new StringReader(reply)).getRootElement().getChildTextTrim("commandStatus");
        } catch (JDOMException e) {
        }
        // Only the text the command-status table holds for noError counts as success, so "", null
        // or any other status returns -1.
        if (!AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS, "noError").equals(status)) {
            m_log.log(1, "gc", "AuctionGenerator::generateAuction: supervisor " + server + " did not start auction " + auctionID + ": " + reply);
            return -1;
        }
        return 0;
    }
}
