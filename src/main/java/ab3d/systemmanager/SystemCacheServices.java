/*
 * Receives XML messages for the system-state cache, parses each with JDOM and stores the XML
 * strings built from them in a shared SystemCacheData. handleMsg is the entry point: it builds a
 * document, writes the raw message to the cache log, and dispatches on the root element's name to
 * putBid, putQuote, putTrans, auctionClosed or print. Each handler parses required and optional
 * parameter lists from SystemCacheParams. It drops the message with a log line when a required
 * element is missing or a number fails to convert. Otherwise it wraps the parameters in a tagged
 * string and stores it by bid ID, quote key or auction ID, or as a transaction. handleMsg and the
 * put and close handlers are synchronized, so one instance applies such messages one at a time.
 */
package ab3d.systemmanager;

import ab3d.comm.HostMessenger;
import ab3d.util.AB3DConsts;
import ab3d.util.AB3DGlobFactory;
import ab3d.util.AB3DObj;
import ab3d.util.ID;
import ab3d.util.Log;

import java.io.CharArrayReader;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/** 
 *  SystemCacheServices
 *  This contains 'service' methods that process xml messages related to the 
 *  system-state cache and invoke operations on the
 *  data contained in the m_systemCacheData object
 */
public class SystemCacheServices extends AB3DObj
{     
    /**
     * system cache data
     */
    private SystemCacheData     m_systemCacheData = null;

    /**
     * log file
     */
    static Log          m_log = null;

    /**
     *  Construct a SystemCacheServices object - this object contains
     *  methods that process xml messages related to the system cache 
     *  and invoke operations on the data contained in the SystemCacheData
     *  object.
     */
    public SystemCacheServices(SystemCacheData scd, Log log, String pastGamesDir) 
        throws IOException, Exception
    {
        // Both the cache data and the log are required; a null for either aborts construction with
        // a bare Exception.
        if (scd == null || log == null) throw(new Exception());

        m_systemCacheData = scd;
        // m_log is static, so each new instance replaces the log used by every instance of this
        // class.
        m_log = log;
    }

    /**
     *  get systemcachedata
     */
    public synchronized SystemCacheData getData()
    {
        return m_systemCacheData;
    }

    /**
     *  parse xml and pick processing methods for it
     */
    public synchronized int handleMsg(HostMessenger hmt,
                                      String xmlMsg,
                                      ID agentID)
    {
        // The raw message is logged at level 2 before any parsing, so malformed input still
        // appears in the log.
        m_log.log(2, "sc", "SystemCacheServices::handleMsg: read: " + xmlMsg);

        Element root = null;

        try
        {
			SAXBuilder xmlIn = new SAXBuilder();
			// do not resolve external entities in incoming messages
			xmlIn.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlIn.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			
            // The whole string is parsed in memory; a null xmlMsg fails in toCharArray and, like
            // any parse error, lands in the catch below.
            Document doc = xmlIn.build(new CharArrayReader(xmlMsg.toCharArray()));
            root = doc.getRootElement();

        }
        catch (Exception e)
        {
            m_log.log(1, "sc", "SystemCacheServices::handleMsg: error processing xml: " +
                xmlMsg + e);

            // An unparseable message returns 0, the same result as a message that was processed.
            return 0;
        }

        // The root element's name is the opcode; for <putBid>...</putBid> it is putBid. Only
        // messages that get past this point are written to the cache log by writeToLog.
        String opcode = root.getName();
        
        if (opcode == null)
        {
            m_log.log(1, "sc", "SystemCacheServices::handleMsg: no opcode in message: " + xmlMsg);
            return 0;
        }

        //log input messages

        m_systemCacheData.writeToLog(xmlMsg);

        //dispatch to the right method

        if (opcode.equals("putBid")) 
        {
            // Dispatch passes the already parsed root element along with the raw text, which the
            // handlers use only in their log messages.
            return putBid(root, xmlMsg);
        }
        else if (opcode.equals("putQuote")) 
        {
            return putQuote(root, xmlMsg);
        }
        else if (opcode.equals("putTrans")) 
        {
            return putTrans(root, xmlMsg);
        }
        else if (opcode.equals("auctionClosed")) 
        {
            return auctionClosed(root, xmlMsg);
        }
        else if (opcode.equals("printSystemCache")) 
        {
            // printSystemCache needs no parameters and ignores the rest of the message.
            return print();
        }
        else if (opcode.equals("undoc_shutdown"))
        {
            // undoc_shutdown is the only opcode that yields -1; every other path here returns 0 or
            // whatever the chosen handler returns.
            return(-1);
        }
        
        // Unknown opcodes have still been written to the cache log above; they are logged here and
        // return 0.
        m_log.log(2, "sc", "SystemCacheServices::handleMsg: unknown command message: '" +
            opcode + "'");
        return 0;
    }

    /** 
     *  put a bid into the system cache
     *  @param root root element of the bid message
     *  @param xmlBid XML message to process
     */
    public synchronized int putBid(Element root, String xmlBid)
    {
        AB3DParameters paramsRequired = null;
        AB3DParameters paramsOptional = null;

        try 
        {
            // Both parameter sets are new objects for each message.
            paramsRequired = new AB3DParameters();
            paramsOptional = new AB3DParameters();
        }
        catch (Exception e) 
        {
            m_log.log(1, "sc", "SystemCacheServices::putBid: ERROR: exception creating AB3DParameters to process " +
                      xmlBid);
            // This is the only path in the class that returns 1.
            return 1;
        }

        // Required and optional lists are both parsed before the required check; the optional
        // result is used only in the bid string.
        paramsRequired.parse(root, SystemCacheParams.putBidRequiredParameters);

        paramsOptional.parse(root, SystemCacheParams.putBidOptionalParameters);

        if (paramsRequired.allPresent() == false)
        {
            m_log.log(2, "sc", "SystemCacheServices::putBid: missing element: " +
                      paramsRequired.getMissingElement() +
                      ", " +
                      xmlBid);

            return 0;
        }

        // bidID is the cache key; a value that does not convert to int yields
        // ERROR_CONVERTING_XML_VALUE_TO_INT and the bid is dropped.
        int bidID = paramsRequired.extractValueInt("bidID");

        if (bidID == AB3DConsts.ERROR_CONVERTING_XML_VALUE_TO_INT)
        {
            m_log.log(2, "sc", "SystemCacheServices::putBid: error converting to integer");
            return 0;
        }
            
        // The stored value is a <bidInfo> element holding the required parameters, rendered with
        // the noError command status from the COMMAND_STATUS glob, followed by whatever optional
        // parameters were found.
        String bid = "<bidInfo>" +
            paramsRequired.extractAgentString(AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS, "noError")) +
            paramsOptional.extractAgentString() +
            "</bidInfo>";
            
        // The lookup only chooses between the replace and add log messages; addBid is called with
        // the same bidID in both cases.
        if (m_systemCacheData.getBid(bidID) != null) 
        {
            m_log.log(2, "sc", "SystemCacheServices::putBid: replacing bid in cache for (key/value) " + 
                bidID + "/" + bid);
        }
        else
        {
            m_log.log(2, "sc", "SystemCacheServices::putBid: adding bid to cache for (key/value) " + 
                bidID + "/" + bid);
        }

        //add to table

        m_systemCacheData.addBid(bidID, bid);

        return 0;
    }

    /**
     *  Add a quote to the system cache.  
     *
     *  Quotes supplied by an auction (rather than an agent) have no agentID.  
     *  Key on auctionID only.
     *
     *  Quotes supplied for an agent contain agentID and may contain hypotheticalQuantityWon.
     *  Key on agentID*10001+auctionID.
     *
     *  @param rootDoc root element of the quote message
     *  @param message XML message to process
     */
    public synchronized int putQuote(Element rootDoc, String message)
    {
        AB3DParameters paramsRequired = null;
        AB3DParameters paramsOptional = null;
        
        try
        {
            paramsRequired = new AB3DParameters();
            paramsOptional = new AB3DParameters();
        }
        catch (Exception e)
        {
        }
            
        // Only the required list is parsed at this point.
        paramsRequired.parse(rootDoc, SystemCacheParams.putQuoteRequiredParameters);
        
        if (paramsRequired.allPresent() == false)
        {
            m_log.log(1, "sc", "SystemCacheServices::putQuote: missing element: " +
                      paramsRequired.getMissingElement() +
                      ", " +
                      message);
            return 0;
        }
        
        // auctionID is required; a conversion error drops the quote before any key is built.
        int auctionID = paramsRequired.extractValueInt("auctionID");

        if (auctionID == AB3DConsts.ERROR_CONVERTING_XML_VALUE_TO_INT)
        {
            m_log.log(1, "sc", "SystemCacheServices::putQuote: error converting to integer");
            return 0;
        }

        // Unlike putBid, the optional parameters are parsed only once the required ones and
        // auctionID have passed their checks.
        paramsOptional.parse(rootDoc, SystemCacheParams.putQuoteOptionalParameters);
        
        // set defaults (for case where agentID is not present in quote) 

        boolean havehypQtyWon = false;
        // Auction-level quotes keep the default key of auctionID alone and never carry
        // hypotheticalQuantityWon.
        int rhKey = auctionID;

        // if we have data for a specific agent, key on agentID*10001+auctionID

        int agentID = paramsOptional.extractValueInt("agentID");
        // extractValueInt separates a missing agentID (XML_VALUE_NOT_FOUND), which selects the
        // auction-level key, from a present but non-numeric one, which is rejected at the check in
        // the else branch.
        if (agentID == AB3DConsts.XML_VALUE_NOT_FOUND) 
        {
            m_log.log(2, "sc", "SystemCacheServices::putQuote: agentID not found, hash on auctionID only " +
                "(auctionID/agentID): " + auctionID + "/" + agentID );
            rhKey = auctionID;
            havehypQtyWon = false;
        }
        else 
        {
            // BUILD THE KEY FOR THE HASH

            m_log.log(2, "sc", "SystemCacheServices::putQuote: agentID found, hash on auctionID+agentID+offset (auctionID/agentID/offset): " + auctionID + "/" + agentID + "/" + 10000);

            if (agentID == AB3DConsts.ERROR_CONVERTING_XML_VALUE_TO_INT)
            {
                m_log.log(1, "sc", "SystemCacheServices::putQuote: error converting to integer");
                return 0;
            }

            // Agent quotes are keyed agentID*10001+auctionID; for agentID 3 and auctionID 42 the
            // key is 30003+42 = 30045, while an auction-level quote for auction 42 uses key 42.
            rhKey = (agentID * 10001) +  auctionID;
            havehypQtyWon = true;
        }



        // The quote body is assembled in a fixed order inside <getQuote>: optional
        // hypotheticalQuantityWon, then pointList, then the required parameters.
        String quote = "<getQuote>";

        if (havehypQtyWon == true) 
        {
            // hypotheticalQuantityWon is looked up only for agent quotes; when it is absent the
            // quote is stored without it.
            String str = paramsOptional.extractValueStr("hypotheticalQuantityWon");
            
            if (str != null)
            {
                m_log.log(2, "sc", "SystemCacheServices::putQuote: hypotheticalQuantityWon added");
                quote += "<hypotheticalQuantityWon>" + str + "</hypotheticalQuantityWon>";
            }
            else
                m_log.log(2, "sc", "SystemCacheServices::putQuote: hypotheticalQuantityWon not added");
        }
        
        // pointList is appended as returned by extractValueStr, with no wrapping element added
        // here.
        String str = paramsOptional.extractValueStr("pointList");
        
        if (str != null)
        {
            quote += str;
            m_log.log(2, "sc", "SystemCacheServices::putQuote: pointList added");
        }
        else
            m_log.log(2, "sc", "SystemCacheServices::putQuote: pointList not added");

        quote += paramsRequired.extractAgentString(AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS, "noError"));
        quote += "</getQuote>";


        // As in putBid, this lookup only picks the log wording; addQuote is called with rhKey
        // either way.
        if (m_systemCacheData.getQuote(rhKey) != null)
        {
            m_log.log(2, "sc", "SystemCacheServices::putQuote: replacing quote in cache for (key/value) " +
                      rhKey + "/" + quote + "/" + auctionID + "/" + agentID);
        }
        else
        {
            m_log.log(2, "sc", "SystemCacheServices::putQuote: adding quote to cache for (key/value) " + 
                      rhKey + "/" + quote + "/" + auctionID + "/" + agentID);
        }

        m_systemCacheData.addQuote(rhKey, quote);
        
        return 0;
    }


    /**
     *  enter into list of closed auctions and get time of closure
     */
    public synchronized int auctionClosed(Element rootDoc, String message)
    {
        AB3DParameters paramsRequired = null;
        AB3DParameters paramsOptional = null;

        try
        {
            paramsRequired = new AB3DParameters();
            paramsOptional = new AB3DParameters();
        }
        catch (Exception e)
        {
        }
            
        // Only the required list is parsed; both auctionID and timeClosed must be present.
        paramsRequired.parse(rootDoc, SystemCacheParams.auctionClosedRequiredParameters);
        
        if (paramsRequired.allPresent() == false)
        {
            m_log.log(2, "sc", "SystemCacheServices::auctionClosed: missing element: " +
                      paramsRequired.getMissingElement() +
                      ", " +
                      message);
            return 0;
        }
        
        int auctionID = paramsRequired.extractValueInt("auctionID");

        if (auctionID == AB3DConsts.ERROR_CONVERTING_XML_VALUE_TO_INT)
        {
            m_log.log(2, "sc", "SystemCacheServices::auctionClosed: error converting to integer");
            return 0;
        }

        // timeClosed is read as a long and checked against its own error constant,
        // ERROR_CONVERTING_XML_VALUE_TO_LONG.
        long timeClosed = paramsRequired.extractValueLong("timeClosed");

        if (timeClosed == AB3DConsts.ERROR_CONVERTING_XML_VALUE_TO_LONG)
        {
            m_log.log(2, "sc", "SystemCacheServices::auctionClosed: error converting to long");
            return 0;
        }
        
        m_log.log(2, "sc", "SystemCacheServices::auctionClosed: added auction closed: " + auctionID);

        // The closure is recorded by auctionID together with its time through addAuctionClosed.
        m_systemCacheData.addAuctionClosed(auctionID, timeClosed);

        return 0;
    }

    /**
     *  Add a transacton to the system cache.  
     */
    public synchronized int putTrans(Element rootDoc, String message)
    {
        AB3DParameters paramsRequired = null;
        AB3DParameters paramsOptional = null;
        
        try
        {
            paramsRequired = new AB3DParameters();
            paramsOptional = new AB3DParameters();
        }
        catch (Exception e)
        {
        }
            
        // Both lists are parsed before the required check, as in putBid.
        paramsRequired.parse(rootDoc, SystemCacheParams.putTransRequiredParameters);
        paramsOptional.parse(rootDoc, SystemCacheParams.putTransOptionalParameters);
        
        if (paramsRequired.allPresent() == false)
        {
            m_log.log(2, "sc", "SystemCacheServices::putTrans: missing element" +
                      paramsRequired.getMissingElement() +
                      ", " +
                      message);
            return 0;
        }
        
        // Transactions get no ID check or key: this <transInfo> string, built like a bid's
        // <bidInfo>, is passed to addTransaction as it stands.
        String trans = "<transInfo>" +
            paramsRequired.extractAgentString(AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS, "noError")) +
            paramsOptional.extractAgentString() +
            "</transInfo>";

            
        m_log.log(2, "sc", "SystemCacheServices::putTrans: added transaction: " + trans);

        m_systemCacheData.addTransaction(trans);
            
        return 0;
    }

    /**
     *  Print system cache data
     */
    public int print()
    {
        // Writes the cache contents through SystemCacheData.print and returns 0 on both paths.
        if (m_systemCacheData == null)
        {
            m_log.log(2, "sc", "SystemCacheServices::print: system cache is null");
            return 0;
        }

        m_systemCacheData.print();
        
        return 0;
    }
}
