package ab3d.comm;

import ab3d.auction.Bid;
import ab3d.auction.Message;
import ab3d.auction.PQBid;
import ab3d.auction.Price;
import ab3d.auction.Transaction;
import ab3d.util.Log;
import ab3d.util.TimeStamp;

import java.io.CharArrayReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Builds XML messages for one auction and sends each to the cache as a 0-terminated message. Every
 * send method returns 0 on success and -1 on failure.
 */
public class CacheProxy {
  Integer aucID;

  public HostMessenger messenger;
  Log log;

  XMLOutputter outp;
  private boolean retry;

  /* when set, messages are printed instead of being sent to the cache */
  private static boolean DEBUG = false;



  /**
   * HostMessenger connects in its constructor, so an unreachable cache throws IOException here
   * rather than at the first send.
   */
  public CacheProxy(String name, int port, int aID, Log l) throws IOException {
    outp = new XMLOutputter();
    outp.setTextTrim(true);

    aucID = new Integer(aID);

    messenger = new HostMessenger(name, port);

    log = l;
    retry = true;
  }

  /* do nothing constructor for debugging */
  public CacheProxy() {
    // DEBUG is static, so building one debug proxy makes every CacheProxy in the process print its
    // messages instead of sending them.
    DEBUG = true;

    outp = new XMLOutputter();
    outp.setTextTrim(true);

    aucID = new Integer(666);
    log = null;
    messenger = null;
  }

  /**
   * A failed connect is only logged. retry is set again anyway, so the next sendToCache tries to
   * reconnect.
   */
  public void connect() {
    try {
      messenger.connect();
    } catch (IOException e) {
      log(1, "connect to gamecache failed:" + e);
    }
    retry = true;
  }


  public void disconnect() {
    if (DEBUG) {
      return;
    }
    // retry is cleared before closing, so later sends return -1 instead of silently reopening the
    // connection.
    retry = false;
    try {
      messenger.disconnect();
    } catch (IOException e) {
      log(1, "disconnect from gamecache failed:" + e);
    }

  }

  /**
   * Returns 0 when sent, or always in debug mode. Returns -1 after disconnect() or when connecting
   * or sending throws.
   */
  public int sendToCache (String msg) {
/* Reconnects to the cache if the connection was lost,
 * unless disconnect() was called on this CacheProxy.
 */

    log(3, "SendToCache: sending to system cache: " + msg);

    if (DEBUG) {
      System.out.println(msg);
      return 0;
    }

    try {
      if (!messenger.isConnected()) {
	if (!retry) {
	  log(1, "SendToCache: write to game cache failed, disconnected:");
	  return -1;
	} else {
	  // Reconnects lazily. If this throws, the catch below logs it and returns -1.
	  messenger.connect();
	}
      }
      messenger.send(msg);
    } catch (IOException e) {
      String ret = e.toString() + "\n";
      // The stack trace is joined into one string so the whole failure lands in a single log
      // entry.
      for (int i=0; i<e.getStackTrace().length; i++) {
	ret += e.getStackTrace()[i] + "\n";
      }
      log(1, "SendToCache: write to game cache failed: " + ret);
      return -1;
    }
      
    /* Conservative: assume OK on return from messenger.send(). */
    log(3, "SendToCache: sending to system cache successful");
    return 0;
  }

  /* auction opening */
  public int setAuctionOpen(TimeStamp startTime, TimeStamp endTime) {
    Element e;

    if (outp == null) {outp = new XMLOutputter();}
    e = new Element("auctionOpen");
    Document doc = new Document(e);

    // Only the auction ID is sent; startTime and endTime are not included in the message.
    e.addContent(new Element("auctionID").setText(aucID.toString()));  
  
    String toCache = outp.outputString(doc);
    log(2, "setOpen: sending open to system cache (host/port/xml): " + 
	messenger.getHost() + "/" + messenger.getPort() + "/" + toCache);

    return sendToCache(toCache);
  }

  /* auction closing */
  public int setAuctionClosed(TimeStamp closetime) {
    Element e;

    if (outp == null) {outp = new XMLOutputter();}
    e = new Element("auctionClosed");
    Document doc = new Document(e);

    e.addContent(new Element("auctionID").setText(aucID.toString()));
    e.addContent(new Element("timeClosed").setText(closetime.toString()));

    String toCache = outp.outputString(doc);
    log(2, "setClosed: sending closed to system cache (xml): " + toCache);

    return sendToCache(toCache);
  }

  /* transaction made */
  public int putTrans(Transaction t) {
    int numDecimalPlaces = 4;

    if(outp == null)
	outp = new XMLOutputter();

    Element e = new Element("putTrans");

    Document doc = new Document(e);

    e.addContent(new Element("timestamp").setText(t.timestamp.toString()));
    e.addContent(new Element("buyerID").setText(t.buyerID.toString()));
    e.addContent(new Element("sellerID").setText(t.sellerID.toString()));
    e.addContent(new Element("auctionID").setText(aucID.toString()));
    e.addContent(new Element("quantity").setText(t.quantity.toString()));

    // Constrain the price to only 4 decimal places
    e.addContent(new Element("price").setText(t.price.toString(numDecimalPlaces)));

    /* transactions without a type are sent without a type element */
    if (t.type != null) {
      e.addContent(new Element("type").setText(t.type));
    }
   
   return sendToCache(outp.outputString(doc));
  }

  /* quote update
   * AgentAllocs Hashtable contains PQBid objects, keyed by Integer agent ID */
  public int putQuotes(Hashtable AgentAllocs, String bid, String ask, Price lastClearPrice, TimeStamp last_qt, TimeStamp last_ct, Integer aStatus)
  {
    Enumeration enumeration;
    Integer agentID = null;

    if(outp == null) 
      outp = new XMLOutputter();
    
    Element e = new Element("putQuote");
    Document doc = new Document(e);
    
    e.addContent(new Element("auctionID").setText(aucID.toString()));
    e.addContent(new Element("lastAskPrice").setText(ask));
    e.addContent(new Element("lastBidPrice").setText(bid));
    e.addContent(new Element("lastQuoteTime").setText(last_qt.toString()));
    e.addContent(new Element("lastClearPrice").setText(lastClearPrice.toString()));
    e.addContent(new Element("lastClearTime").setText(last_ct.toString()));

    e.addContent(new Element("auctionStatus").setText(aStatus.toString()));
    
    /* send global XML w/o agent ID */
    int ret = sendToCache(outp.outputString(doc));

    // Both elements are added once and only their text changes per agent, so each agent message
    // carries exactly one agentID.
    Element hqwElem = new Element("hypotheticalQuantityWon");
    Element agentElem = new Element("agentID");
    e.addContent(agentElem);
    e.addContent(hqwElem);
  
    if(AgentAllocs == null)
      return ret; 

    /* send agent XML w/ agent id - enumerate */
    for (enumeration = AgentAllocs.keys(); enumeration.hasMoreElements();) {
      /* make the agentID field & hqw fields */
      agentID = (Integer) enumeration.nextElement();
      agentElem.setText(agentID.toString());
      // Values must be PQBid, or the cast throws ClassCastException.
      hqwElem.setText(((PQBid)AgentAllocs.get(agentID)).allocString());

      // A failed send for one agent does not stop the remaining agents.
      if (sendToCache(outp.outputString(doc)) != 0) {
	ret = -1;
      }
    }
    return ret;
  }

  /* The quote fields are assembled as a single XML String.
   * The global quote is sent without an agentID field; each
   * per-agent quote is sent with one.
   */
  public int putQuotes(String globalXMLquote, Hashtable agentXMLquotes, Price lastClearPrice, TimeStamp last_qt, TimeStamp last_ct, Integer aStatus) {
    Enumeration enumeration;
    Integer agentID = null;

    // The fragments are concatenated as text, so globalXMLquote and each agent quote must already
    // be well-formed XML fragments.
    String s = "<putQuote><auctionID>" + aucID.toString() + "</auctionID>" +
	       globalXMLquote + 
	       "<lastQuoteTime>" + last_qt.toString() + "</lastQuoteTime>" +
	       "<lastClearPrice>" + lastClearPrice.toString() + "</lastClearPrice>" +
	       "<lastClearTime>" + last_ct.toString() + "</lastClearTime>" +
	       "<auctionStatus>" + aStatus.toString() + "</auctionStatus>";

    /* send global XML w/o agent ID */
    int ret = sendToCache(s + "</putQuote>");

    if(agentXMLquotes == null)
      return ret;

    /* send agent XML w/ agent id - enumerate; the agent's quote comes first, since the cache keeps
     * the first <pointList> */
    for (enumeration = agentXMLquotes.keys(); enumeration.hasMoreElements();) {
      agentID = (Integer) enumeration.nextElement();

      if (sendToCache("<putQuote><agentID>" + agentID + "</agentID>" +
		      (String)agentXMLquotes.get(agentID) + 
		      s.substring("<putQuote>".length()) + "</putQuote>") != 0) {
	ret = -1;
      }
    }
    return ret;
  }


  /* the quote XML is parsed and added as a sub element of the putQuote element */
  public int putQuotes(Hashtable AgentAllocs, String quoteXML, Price lastClearPrice, TimeStamp last_qt, TimeStamp last_ct, Integer aStatus)
 {
   Enumeration enumeration;
   Integer agentID = null;

   Element quoteElem = null;
   try {
     SAXBuilder builder = new SAXBuilder();
     // With these features off, building from quoteXML does not resolve external entities.
     builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
     builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
     /* create DOM doc from quoteXML input */
     Document quoteDoc = builder.build(new CharArrayReader(quoteXML.toCharArray()));
     /* detach root and children from quoteDoc */
     quoteElem = quoteDoc.getRootElement().detach();
   } 
   catch (Exception e1) 
   {
     // a quote that does not parse is not sent
     e1.printStackTrace();
     return -1;
   }

   if(outp == null) 
     outp = new XMLOutputter();

   Element e = new Element("putQuote"); //make Element as root
   Document doc = new Document(e); //create Document from e
   
   e.addContent(new Element("auctionID").setText(aucID.toString()));
   e.addContent(quoteElem);
   e.addContent(new Element("lastQuoteTime").setText(last_qt.toString()));
     
   e.addContent(new Element("lastClearPrice").setText(lastClearPrice.toString()));
   e.addContent(new Element("lastClearTime").setText(last_ct.toString()));
   
   e.addContent(new Element("auctionStatus").setText(aStatus.toString()));
   
   /* send global XML w/o agent ID */
   int ret = sendToCache(outp.outputString(doc)); //write doc as string

   // Same per-agent scheme as the first putQuotes: the global message is sent without these two
   // elements, then their text is rewritten for each agent.
   Element hqwElem = new Element("hypotheticalQuantityWon");
   Element agentElem = new Element("agentID");
   e.addContent(agentElem);
   e.addContent(hqwElem);
  
   if(AgentAllocs == null)
     return ret; 

   /* send agent XML w/ agent id - enumerate */
   for (enumeration = AgentAllocs.keys(); enumeration.hasMoreElements();) {
     /* make the agentID field & hqw fields */
     agentID = (Integer) enumeration.nextElement();
     agentElem.setText(agentID.toString());
     hqwElem.setText(((PQBid)AgentAllocs.get(agentID)).allocString());
     if (sendToCache(outp.outputString(doc)) != 0) {
       ret = -1;
     }
   }
   return ret;
}
    

  /* reports a bid message that could not be processed */
  public int putBid(Message m, int rr, int ps) {
    Element e = new Element("putBid");
    Document doc = new Document(e);

    e.addContent(new Element("bidID").setText(Long.toString(m.message_id)));
    /* the elements the cache requires of every putBid */
    String bidString = m.getDocument().getRootElement().getChildText("bidString");
    e.addContent(new Element("bidString").setText(bidString == null ? "" : bidString));
    e.addContent(new Element("bidHash").setText(bidString == null ? "" : bidString));
    e.addContent(new Element("timeProcessed").setText(m.timestamp.toString()));
    e.addContent(new Element("timeClosed").setText(m.timestamp.toString()));
    e.addContent(new Element("processingState").setText(Integer.toString(ps)));
    e.addContent(new Element("rejectReason").setText(Integer.toString(rr)));

    e.addContent(new Element("agentID").setText(Integer.toString(m.agent_id)));
    e.addContent(new Element("auctionID").setText(aucID.toString())); 
  
    if(outp == null) 
	outp = new XMLOutputter();

    return sendToCache(outp.outputString(doc));
  }

  public int putBid(Bid b, int rr, int ps) {
    // A non-transaction bid is reported with timeClosed 0.
    return putBid(b, rr, ps, false, new TimeStamp(0));
  }

  public int putBid(Bid b, int rr, int ps, TimeStamp closed) {
    return putBid(b, rr, ps, true, closed);
  }


  /* bid type: "t" for a transaction, "r" for a bid with a bid hash,
   * "s" otherwise */
  public int putBid(Bid b, int rr, int ps, boolean isaTrans, TimeStamp closed) {

    String bidType;

    if (isaTrans) {
	bidType = "t";
    }
    else if (b.getBidHash() != null) {
      bidType = "r";
    } else {
      bidType = "s";
    }
    
    Element e = new Element("putBid");
    Document doc = new Document(e);
    e.addContent(new Element("bidID").setText(Long.toString(b.getBidID())));
    /* the bid - add as element with Bid xml children */
    e.addContent(b.getXMLBidString());
    /* the bid hash*/
    e.addContent(b.getXMLBidHash());
    e.addContent(new Element("processingState").setText(Integer.toString(ps)));
    e.addContent(new Element("timeClosed").setText(closed.toString()));
    e.addContent(new Element("rejectReason").setText(Integer.toString(rr)));
    e.addContent(new Element("timeProcessed").setText(b.getTimeStamp().toString()));
    e.addContent(new Element("bidType").setText(bidType));

    e.addContent(new Element("agentID").setText(Integer.toString(b.getAgentID())));
    e.addContent(new Element("auctionID").setText(aucID.toString()));

     if (b.type != null)
       e.addContent(new Element("type").setText(b.type));

    if(outp == null) 
	outp = new XMLOutputter();
    
    return sendToCache(outp.outputString(doc));
  }

  public void notifyCacheBidAccepted(Bid bid) {
    if (log.shouldLog(3)) {
      log(3, "notifyCacheBidAccepted: agent " + Integer.toString(bid.getAgentID()) + " bid >" + bid.bid_id + "< accepted");
    }

    // Accepted bids are reported as valid with the not-rejected reason code.
    putBid(bid, TACProtocol.RR_NOT_REJECTED, TACProtocol.PS_VALID);
    log(3, "notifyCacheBidAccepted: agent " + 
	Integer.toString(bid.getAgentID()) + 
	" bid >" + bid.bid_id + "< cache notified");
  }
  
  public void notifyCacheBidRejected(Bid bid, String errMess, int rejectReason) {
    log(3, "notifyCacheBidRejected: agent " + Integer.toString(bid.getAgentID()) + " bid rejected, " + errMess);
    putBid(bid, rejectReason, TACProtocol.PS_REJECTED);
  }


  /**
   * errMess is neither sent nor logged; the bid is reported rejected for its format.
   */
  public void notifyCacheBidFailed(Message m, String errMess) {
    putBid(m, TACProtocol.RR_BAD_BIDSTRING_FORMAT, TACProtocol.PS_REJECTED);
  }
    
  /**
   * Each line is prefixed with the auction ID. Without a Log, as with the debug constructor,
   * output goes to stdout.
   */
  public void log(int severity, String s) {
    if (log == null) {
      s = aucID + "," + "CacheProxy::" + s;
      System.out.println(severity + "|" + "a" + "|" + s);
    } else {
      s = aucID + "," + "CacheProxy::" + s;
      log.log(severity, "a", s);
    }
  }

}
