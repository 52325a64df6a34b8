/*
 * Holds in memory the state of one game for the system manager: agents, client preferences, bids,
 * transactions, quotes, auctions and their policies, closed auctions, scheduled events and commit
 * info, mostly in HashMaps that are each guarded by locking on that map. Callers fill the
 * structures through the add methods while the game runs, and several of these also append an XML
 * record to the SystemCacheLog. Query methods such as getTransactions, getInitialTransaction,
 * getFinalTransactions and getAgentBids parse each stored XML string with JDOM and build XML
 * replies that end in a commandStatus element. writeToFile dumps the structures as one XML
 * fragment per line, and reset clears the per-game structures between games.
 */
package ab3d.systemmanager;

import ab3d.util.Log;
import ab3d.util.Sequence;
import ab3d.util.TimeStamp;
import ab3d.util.XMLUtils;

import java.io.CharArrayReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Each method locks the structure it touches for the duration of the access; the whole-map getters
 * return the live map, so anything a caller does with it afterwards runs outside these locks.
 */
public class SystemCacheData
{
  
  /**
   * Game ID, start and end times, game file and running flag; the object is also the lock for all
   * of them.
   */
  private GameInfo m_game;
  /**
   * Agent ID to the raw client preference string passed to addClientPref.
   */
  private HashMap m_clientPrefData = new HashMap ();
  /**
   * Bid ID to bid XML; getAgentBids reads its agentID, auctionID and bidID children.
   */
  private HashMap m_bidData = new HashMap ();
  /**
   * Transaction ID from m_transIDSequence to transaction XML carrying buyerID, sellerID, price,
   * quantity, auctionID and timestamp children.
   */
  private HashMap m_transData = new HashMap ();
  /**
   * Key passed to addQuote to the latest quote string for it.
   */
  private HashMap m_quoteData = new HashMap ();
  /**
   * Auction ID to AuctionInfo (host, port, status); addAuctionClosed sets the status to 2.
   */
  private HashMap m_auctionIDs = new HashMap ();
  /**
   * Agent ID to agent name, as recorded by addAgent.
   */
  private HashMap m_gameAgents = new HashMap ();
  /**
   * The last string passed to addGameAuctionIDs, kept verbatim.
   */
  private String m_gameAuctionIDs = "";
  /**
   * Game creation values appended piece by piece; writeToFile writes them right after the
   * timestamp line.
   */
  private StringBuffer m_gameCreateValues = new StringBuffer ();
  /**
   * Auction ID to the Long close time passed to addAuctionClosed.
   */
  private HashMap m_auctionClosed;
  /**
   * Tasks that share one time are concatenated into a single string by addEvents.
   */
  private HashMap m_events; // this hash contains the agent ID as key and a hashMap as value. the latter contains the time the event can be fired as key and the task as value
  /**
   * Keys here are Strings, unlike the Integer keys of the other maps, and each StringBuffer grows
   * with every addCommitInfo call.
   */
  private HashMap m_commitInfo; // this hash contains the agent ID as key and a StringBuffer as value.
  /**
   * Full getGameCreationParam reply built by setGameCreationParam; null before that call and after
   * reset.
   */
  private String m_gameParam;
  /**
   * Auction ID to its auctionPolicy (quote mode, revelation, bid rules).
   */
  private HashMap m_auctionPolicy = new HashMap ();
  private Log m_log;
  private SystemCacheLog m_cacheLog;
  /**
   * Source of transaction keys, started at 0; reset does not touch it.
   */
  private Sequence m_transIDSequence;

  /**
   * Every map and buffer is non-null after construction, some set at declaration and the rest
   * here; an IOException from creating the SystemCacheLog in logDir propagates to the caller.
   */
  public SystemCacheData (Log log, String logDir) throws IOException
  {
    m_game = new GameInfo ();
    m_auctionClosed = new HashMap ();
    m_cacheLog = new SystemCacheLog (logDir);
    m_transIDSequence = new Sequence (0);
    m_events = new HashMap ();
    m_commitInfo = new HashMap ();

    m_gameParam = null;
    m_game.setRunning (false);
    m_log = log;
  } //SystemCacheData()


  /**
   * Uses the m_cacheLog lock, the same one openLogs, closeLogs and writeToLog take.
   */
  public void setCustomLog (CustomLog obj)
  {
    synchronized (m_cacheLog)
    {
      m_cacheLog.setCustomLog (obj);
    }
  } //setCustomLog()


  /**
   * Returns the live map itself, not a copy; the lock covers only the read of the field.
   */
  public HashMap getBids ()
  {
    synchronized (m_bidData)
    {
        return m_bidData;
    }
  } //getBids()


  public HashMap getTrans ()
  {
    synchronized (m_transData)
    {
        return m_transData;
    }
  } //getTrans()


  public HashMap getQuotes ()
  {
    synchronized (m_quoteData)
    {
        return m_quoteData;
    }
  } //getQuotes()


  public HashMap getAgents ()
  {
    synchronized (m_gameAgents)
    {
        return m_gameAgents;
    }
  } //getAgents()


  /**
   * True from the addAgent call for that ID until reset.
   */
  public boolean isMemberOfGame (int agentID)
  {
    return m_gameAgents.containsKey (new Integer (agentID));
  } //isMemberOfGame()


  /**
   * Clears each structure under its own lock, one after another, so the clear is not atomic as a
   * whole: a concurrent reader may find some structures emptied and others still filled. The
   * transaction sequence and the cache log are left as they are.
   */
  public void reset ()
  {

      m_log.log (2, "sc", "SystemCacheData::clearAll: clearing game data structure");      

      synchronized (m_clientPrefData)
      {
	  m_clientPrefData.clear ();
      }
      
      synchronized (m_bidData)
      {
	  m_bidData.clear ();
      }
      
      // clear transaction data
      synchronized (m_transData)
      {
	  m_transData.clear ();
      }
      
      synchronized (m_quoteData)
      {
	  m_quoteData.clear ();
      }
      
      synchronized (m_auctionIDs)
      {
	  m_auctionIDs.clear ();
      }
      
      synchronized (m_gameAgents)
      {
	  m_gameAgents.clear ();
      }
      
      synchronized (m_gameAuctionIDs)
      {
	  m_gameAuctionIDs = "";
      }

      synchronized (m_auctionClosed)
      {
          m_auctionClosed.clear ();
      } // clear auction closed data      

      synchronized (m_gameCreateValues)
      {
	  // Empties the buffer in place rather than replacing it, so the object other threads lock on
	  // stays the same.
	  m_gameCreateValues.delete (0, m_gameCreateValues.length ());
      } // clear game initial values

      synchronized (m_auctionPolicy)
      {
        m_auctionPolicy.clear ();
      } // clear auction policy info

      synchronized (m_events)
      {
        m_events.clear ();
      } // clear events info

    
      synchronized (m_commitInfo)
      {
        m_commitInfo.clear(); // clear the commit info
      }
  
      synchronized (m_game)
      {
          m_game.reset ();
      } // clear the game info      
      
      // m_gameParam may already be null, so it cannot serve as a lock
      m_gameParam = null;
  } //reset()



    
  /**
   * A second call for the same auction ID replaces the earlier policy.
   */
  public void addAuctionPolicy (int auctionID, int mode, String revelation, String rule)
  {
    synchronized (m_auctionPolicy)
    {
      auctionPolicy obj = new auctionPolicy (auctionID, mode, revelation, rule);
      m_auctionPolicy.put (new Integer (auctionID), obj);
    }

  } //addAuctionPolicy()

  
  /**
   * Returns -1 when no policy was recorded for the auction, after logging at level 1.
   */
  public int getQuoteMode (int auctionID)
  { 
    synchronized (m_auctionPolicy)
    { 
      auctionPolicy obj = (auctionPolicy) m_auctionPolicy.get (new Integer (auctionID));

      if (obj== null)
	{
	  m_log.log (1, "sc", "SystemCacheData::getQuoteMode: no auctionPolicy object for auctionID: " + auctionID);
	  return -1;
	}
      else
	return obj.getQuoteMode ();
    }
  } //getQuoteMode()


  /**
   * Returns null when no policy was recorded for the auction.
   */
  public String getRevelation (int auctionID)
  { 
    synchronized (m_auctionPolicy)
    { 
      auctionPolicy obj = (auctionPolicy) m_auctionPolicy.get (new Integer (auctionID));

      if (obj== null)
	{
	  m_log.log (1, "sc", "SystemCacheData::getQuoteMode: no auctionPolicy object for auctionID: " + auctionID);
	  return null;
	}
      else
	return obj.getRevelation();
    }
  } //getRevelation()


  /**
   * Returns null when no policy was recorded for the auction.
   */
  public String getBidRules (int auctionID)
  { 
    synchronized (m_auctionPolicy)
    { 
      auctionPolicy obj = (auctionPolicy) m_auctionPolicy.get (new Integer (auctionID));

      if (obj== null)
	{
	  m_log.log (1, "sc", "SystemCacheData::getQuoteMode: no auctionPolicy object for auctionID: " + auctionID);
	  return null;
	}
      else
      	return obj.getBidRules ();
    }
  } //getBidRules()







  
  /**
   * A duplicate ID overwrites the stored name, but a log record is written on every call, so the
   * log keeps both. Example: addAgent(7, "alpha") logs
   * <agent><name>alpha</name><id>7</id></agent>.
   */
  public void addAgent (int id, String name)
  {
    synchronized (m_gameAgents)
    {
      m_gameAgents.put (new Integer (id), name);
      
      // write the info also to the cache Syslog
      String s = "<agent>" + "<name>" + name + "</name>" + "<id>" + String.valueOf (id) + "</id>" + "</agent>";
      // Written while the map lock is held, so concurrent addAgent calls log in the same order in
      // which they update the map.
      m_cacheLog.writeToLog (s);
    }
  } //addAgent()




  /**
   * Formats the entry as "id:name"; an unknown ID yields the text null after the colon, for
   * example "5:null".
   */
  public String getAgent (int id)
  {
    synchronized (m_gameAgents)
    {
      return (id + ":" + (String) m_gameAgents.get (new Integer (id)));
    }
  } //getAgent()








  /**
   * Under the same lock, sets the log's additional parameters to the current game ID and agent ID
   * right before writing s, so no other addClientPref call can change them between the two steps.
   */
  public void addClientPref (int id, String s) //client preferences
  {
    synchronized (m_clientPrefData)
    {
      m_clientPrefData.put (new Integer (id), s);
      String xml = "<gameID>" + m_game.getID () + "</gameID>" + "<agentID>" + id + "</agentID>";
      m_cacheLog.setAdditionalParams (xml);
      m_cacheLog.writeToLog (s);
    }
  } //addClientPref()


  /**
   * Null when the agent has no stored preferences.
   */
  public String getClientPref (int id)
  {
    synchronized (m_clientPrefData)
    {
      return (String) m_clientPrefData.get (new Integer (id));
    }
  } //getClientPref()


  /**
   * Overwrites any bid already stored under the same ID.
   */
  public void addBid (int id, String s)
  {
    synchronized (m_bidData)
    {
	m_bidData.put (new Integer (id), s);
    }
  } //addBid()


  // Atomic addBid: stores s only if the bid ID has no entry yet, and returns the entry that stands.
  public String addBidAtomic(int id, String s) {
      // The check and the put share one lock, so of two concurrent calls with the same ID only the
      // first string is stored and both callers get it back. Example: addBidAtomic(3, "x") stores
      // and returns "x"; a later addBidAtomic(3, "y") returns "x" and stores nothing.
      synchronized(m_bidData) {
	  if (!m_bidData.containsKey(new Integer(id)))
	      m_bidData.put(new Integer(id), s);
	  String bid = (String) m_bidData.get(new Integer (id)); 
	  return bid;
      }
  }


  /**
   * Null when no bid has that ID.
   */
  public String getBid (int id)
  {
    synchronized (m_bidData)
    {
      return (String) m_bidData.get (new Integer (id));
    }
  } //getBid()





  /**
   * The ID is drawn under the sequence lock and the entry stored under the map lock, then s is
   * logged outside both. The new ID is not returned; clients find it through getTransactions.
   */
  public void addTransaction (String s)
  {
      int id = 0;
      synchronized (m_transIDSequence)
	  {
	      id = m_transIDSequence.increment ();
	  }
      
      synchronized (m_transData)
	  {
	      m_transData.put (new Integer (id), s);
	  }
      m_cacheLog.writeToLog (s);
  } //addTransaction


  /**
   * Null when no transaction has that ID.
   */
  public String getTransaction (int id)
  {
      // get the transaction info relative to a particular transaction ID
      synchronized (m_transData)
      {
          return (String) m_transData.get (new Integer (id));
      }
  } //getTransaction()

  

  /**
   * Scans every stored transaction with a key greater than earliestTransID and lists those in
   * which agentID is buyer or seller. Example: earliestTransID 3, agentID 5, transaction 4 with
   * buyer 5 and seller 2, transaction 5 with buyer 1 and seller 6 gives a list holding only 4. IDs
   * come out in HashMap order, not sorted, and any unreadable entry past the threshold makes the
   * whole call return null.
   */
  public String getTransactions (int earliestTransID, int agentID)
  {
      //get all the transactions that took place since the earliestTransactionID
      String xmlStr = "<transIDs><ids><list>";

      // The lock stays held through the whole scan, including the XML parsing of each entry.
      synchronized (m_transData)
      {
          Set mappings = m_transData.entrySet ();
          Iterator i = mappings.iterator ();

          while (i.hasNext ())
          {
              Map.Entry me = null;
              int transID = 0;
              
              try
              {
                  me = (Map.Entry) i.next ();
                  // Keys are Integers; the string round trip turns the key into an int.
                  transID = Integer.parseInt (String.valueOf (me.getKey ()));
              }
              catch (ConcurrentModificationException ex)
              {
                  m_log.log (2, "sc", "SystemCacheData::getTransactions: ConcurrentModificationException -> error getting next: " + ex);
                  return null;
              }
              catch (NumberFormatException ex)
              {
                  m_log.log (2, "sc", "SystemCacheData::getTransactions: error converting transID str to integer: " + ex);
                  return null;                  
              }
              


              // Strictly greater, so a client passing the last ID it saw gets only newer ones;
              // entries at or below the threshold are never parsed, so a malformed old entry
              // cannot fail the call.
              if (transID > earliestTransID)
              {
                  //process the transaction to see if it belongs to agentID
                  String val = (String) me.getValue ();

                  if (val == null)
                  {
                      m_log.log (2, "sc", "SystemCacheData::getTransactions: transID value is null (transID): " + transID);
                      return null;
                  }

		       Element rootElement = null;
                     try
                     {
                         // A new builder is made for every matching entry.
                         SAXBuilder builder = new SAXBuilder ();
                         // do not resolve external entities
                         builder.setFeature ("http://xml.org/sax/features/external-general-entities", false);
                         builder.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
                         Document doc = builder.build (new CharArrayReader (val.toCharArray ()));
                         rootElement = doc.getRootElement ();
                     }
                     catch (Exception ex)
                     {
                         m_log.log (1, "sc", "SystemCacheData::getTransactions: error processing xml: " + val + ex);
                         return null;
                     }
                            
                     // getChildTextTrim gives null only when the child is missing; an empty child
                     // gives "", which then fails in parseInt.
                     String xmlBuyID = rootElement.getChildTextTrim ("buyerID");
                     if (xmlBuyID == null)
                     {
                         m_log.log (2, "sc", "SystemCacheData::getTransactions: no buyerID tag");
                         return null;
                     }
                     
                     String xmlSellerID = rootElement.getChildTextTrim ("sellerID");
                     if (xmlSellerID == null)
                     {
                         m_log.log (2, "sc", "SystemCacheData::getTransactions: no sellerID tag");
                         return null;
                     }
                     

                     int bID = 0;
                     int sID = 0;
                     
                     try
                     {
                         bID = Integer.parseInt (xmlBuyID.trim ());
                         sID = Integer.parseInt (xmlSellerID.trim ());
                     }
                     catch (NumberFormatException ex)
                     {
                         m_log.log (2, "sc", "SystemCacheDatay::getTransactions: error converting buyer/seller to int: " + ex);
                         return null;                  
                     }
                     

                     // A transaction in which the agent is both buyer and seller is still listed
                     // once.
                     if (agentID == bID || agentID == sID)
                     {
                         xmlStr = xmlStr + "<transID>" +transID + "</transID>";
                     }
		
              }
          }//end while


          // more is 0 because the whole list goes out in this one reply.
          xmlStr = xmlStr + "</list></ids><more>0</more><commandStatus>0</commandStatus></transIDs>";

          return xmlStr;

      } 
  }//getTransactions()



  /**
   * Finds the lowest transaction ID in which agentID is buyer or seller, looking at every entry
   * with no threshold. Example: agent 5 trades in transactions 9 and 4, so the reply holds
   * <transID>4</transID>; with no trades it holds -1. Any unreadable entry makes the call return
   * null.
   */
  public String getInitialTransaction (int agentID)
  {
      //get the lowest transaction ID in which agentID took part
      String xmlStr = "<initialLastTransID>";


      synchronized (m_transData)
      {
          Set mappings = m_transData.entrySet ();
          Iterator i = mappings.iterator ();

          // -1 is what the reply carries when the agent took part in no transaction; cnt only
          // marks whether a match has been seen yet.
          int minTransID = -1;
          int cnt = 0;
          
          while (i.hasNext ())
          {

              Map.Entry me = (Map.Entry) i.next ();
              int transID = 0;
              

              try
              {
                  // Keys are Integers; the string round trip turns the key into an int.
                  transID = Integer.parseInt (String.valueOf (me.getKey ()));
              }
              catch (NumberFormatException ex)
              {
                  m_log.log (2, "sc", "SystemCacheData::getInitialTransaction: error converting transID to integer: " + ex);
                  return null;
              }


              //process the transaction to see if it belongs to agentID
              String val = (String) me.getValue ();
              
              if (val == null)
              {
                  m_log.log (2, "sc", "SystemCacheData::getInitialTransaction: transID value is null (transID): " + transID);
                  return null;
              }
              
              Element rootElement = null;
              try
              {
                  SAXBuilder builder = new SAXBuilder ();
                  // do not resolve external entities
                  builder.setFeature ("http://xml.org/sax/features/external-general-entities", false);
                  builder.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
                  Document doc = builder.build (new CharArrayReader (val.toCharArray ()));
                  rootElement = doc.getRootElement ();
              }
              catch (Exception ex)
              {
                  m_log.log (1, "sc", "SystemCacheData::getInitialTransaction: error processing xml: " + val + ex);
                  return null;
              }
              
              String xmlBuyID = rootElement.getChildTextTrim ("buyerID");
              if (xmlBuyID == null)
              {
                  m_log.log (2, "sc", "SystemCacheData::getTransactions: no buyerID tag");
                  return null;
              }
              
              String xmlSellerID = rootElement.getChildTextTrim ("sellerID");
              if (xmlSellerID == null)
              {
                  m_log.log (2, "sc", "SystemCacheData::getTransactions: no sellerID tag");
                  return null;
              }
              
              
              int bID = 0;
              int sID = 0;
              
              try
              {
                  bID = Integer.parseInt (xmlBuyID.trim ());
                  sID = Integer.parseInt (xmlSellerID.trim ());
              }
              catch (NumberFormatException ex)
              {
                  m_log.log (2, "sc", "SystemCacheDatay::getTransactions: error converting buyer/seller to int: " + ex);
                  return null;                  
              }
              
              
              if (agentID == bID || agentID == sID)
              {
                  // The first match seeds minTransID; if the -1 start value were compared
                  // directly, no ID of zero or more could ever replace it.
                  if (cnt == 0)
                  {
                      minTransID = transID;
                      cnt ++;
                  }
                  
                  // Later matches lower the minimum, whatever order the HashMap yields them in.
                  if (transID < minTransID)
                  {
                      minTransID = transID;
                  }
              }
          }

          xmlStr += "<transID>" + minTransID + "</transID>";
          xmlStr += "<commandStatus>0</commandStatus></initialLastTransID>";
          
          return xmlStr;

      } 
  }//getInitialTransaction()





  /**
   * Logs the getFinalTransactions reply of each agent. The m_gameAgents lock is held while
   * getAgentTrans takes the m_transData lock, so this path locks agents before transactions.
   */
  public void writeFinalTransactions ()
  {
    synchronized (m_gameAgents)
    {
        Set p = m_gameAgents.entrySet ();
	Iterator i = p.iterator ();
	while (i.hasNext ())
	{
	    Map.Entry me = (Map.Entry) i.next ();
	    // Keys are Integers; their string form, with newlines removed, is parsed back to an int.
	    String keyStr = me.getKey ().toString ().replaceAll ("\n", ""); 
	    int agentID = 0;
	    String xmlStr = "";
	    try
            {
	        agentID = Integer.parseInt (String.valueOf (keyStr));
	        xmlStr = getFinalTransactions (agentID);
	    }
	    catch (NumberFormatException ex)
	    {
                m_log.log (2, "sc", "SystemCacheData::writeFinalTransactions: error converting agentID str to integer: " + ex);
		// Status 2 marks an agent key that could not be parsed, apart from status 1, which
		// getFinalTransactions returns when a transaction cannot be read.
		xmlStr = "<finalTrans><commandStatus>2</commandStatus></finalTrans>";
                    }
	    // let's write this server reply
	    m_cacheLog.writeToLog (xmlStr);
	}
    }
  } // writeFinalTransactions()



  /**
   * Builds the agent's full trade record, sell list first, then buy list:
   * <finalTrans><agentID>5</agentID><sell><list>...</list></sell><buy><list>...</list></buy><commandStatus>0</commandStatus></finalTrans>.
   * If either list fails, the reply is only a status 1 element. Each list takes the transaction
   * lock on its own, so a transaction added between the two calls can show in the buy list but not
   * the sell list.
   */
  public String getFinalTransactions (int agentID)
  {
      StringBuffer xmlStr = new StringBuffer ("<finalTrans><agentID>");
      xmlStr.append (agentID);
      xmlStr.append("</agentID>");

      // start with sell transactions
      
      StringBuffer sellStr = getAgentTrans(agentID,'s');
      if ( sellStr == null )
      {
          return "<finalTrans><commandStatus>1</commandStatus></finalTrans>";
      }
      xmlStr.append(sellStr);

      StringBuffer buyStr = getAgentTrans(agentID,'b');      
      if ( buyStr == null )
      {
          return "<finalTrans><commandStatus>1</commandStatus></finalTrans>";
      }
      xmlStr.append(buyStr);      

      xmlStr.append("<commandStatus>0</commandStatus></finalTrans>");
      
      return xmlStr.toString();
  } //getFinalTransactions()



  /**
   * Lists the transactions in which agentID is the buyer (type 'b') or the seller (type 's'); null
   * on any unreadable entry. For any other type no wrapper tags are written and aid stays 0, so
   * entries match only when agentID is 0.
   */
  private StringBuffer getAgentTrans( int agentID, char type )
  {
      synchronized (m_transData)
      {
          Set mappings = m_transData.entrySet ();
          StringBuffer xmlStr = new StringBuffer("");

          if ( type=='b' )
          {
              xmlStr.append("<buy><list>");
          }
          else if ( type=='s' )
          {
              xmlStr.append("<sell><list>");
          }          
          
          Iterator i = mappings.iterator ();
          
          while (i.hasNext ())
          {
              Map.Entry me = null;
              int transID = 0;
              
              try
              {
                  me = (Map.Entry) i.next ();
                  // Keys are Integers; the string round trip turns the key into an int.
                  transID = Integer.parseInt (String.valueOf (me.getKey ()));
              }
              catch (ConcurrentModificationException ex)
              {
                  m_log.log (2, "sc", "SystemCacheData::getAgentTrans: ConcurrentModificationException -> error getting next(): " + ex);
                  return null;
              }
              catch (NumberFormatException ex)
              {
                  m_log.log (2, "sc", "SystemCacheData::getTransactions: error converting transID string to integer: " + ex); 
                  return null;                  
              }
              
              
              //process the transaction to see if it belongs to agentID
              String val = (String) me.getValue ();
              
              if (val == null)
              {
                  m_log.log (2, "sc", "SystemCacheData::getTransactions: transID value is null (transID): " + transID);
                  return null;
              }
         
              Element rootElement = null;
              try
              {
                  SAXBuilder builder = new SAXBuilder ();
                  // do not resolve external entities
                  builder.setFeature ("http://xml.org/sax/features/external-general-entities", false);
                  builder.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
                  Document doc = builder.build (new CharArrayReader (val.toCharArray ()));
                  rootElement = doc.getRootElement ();
              }
              catch (Exception ex)
              {
                  m_log.log (1, "sc", "SystemCacheData::getTransactions: error processing xml: " + val + ex);
                  return null;
              }
              
              // Both IDs must be present even though only one is compared, because the tuple
              // echoes both.
              String buyer = rootElement.getChildTextTrim ("buyerID");
              if (buyer == null)
              {
                  m_log.log (2, "sc", "SystemCacheData::getAgentTrans: no buyerID tag");
                  return null;
              }
              
              String seller = rootElement.getChildTextTrim ("sellerID");
              if (seller == null)
              {
                  m_log.log (2, "sc", "SystemCacheData::getAgentTrans: no sellerID tag");
                  return null;
              }
              
              int aid = 0;
              
              try
              {
                  if ( type== 'b' )
                  {
                      // No trim is needed here: getChildTextTrim has already trimmed the text.
                      aid = Integer.parseInt (buyer);
                  }
                  else if ( type == 's' )
                  {
                      aid = Integer.parseInt (seller);
                  }
              }
              catch (NumberFormatException ex)
              {
                  m_log.log (2, "sc", "SystemCacheDatay::getTransactions: error converting id string to int: " + ex + "/"+type );
                  return null;                  
              }
              
              // A transaction in which the agent is both buyer and seller appears in both the sell
              // and the buy list.
              if (agentID == aid)
              {
                  // These four fields are required only for matching transactions; a missing one
                  // fails the whole call with null.
                  String price = rootElement.getChildTextTrim ("price");
                  if (price == null)
                  {
                      m_log.log (2, "sc", "SystemCacheData::getAgentTrans: no price tag");
                      return null;
                  }
                  
                  String qty = rootElement.getChildTextTrim ("quantity");
                  if (qty == null)
                  {
                      m_log.log (2, "sc", "SystemCacheData::getTransactions: no quantity tag");
                      return null;
                  }
                  
                  String auctionID = rootElement.getChildTextTrim ("auctionID");
                  if (auctionID == null)
                  {
                      m_log.log (2, "sc", "SystemCacheData::getAgentTrans: no auction ID tag");
                      return null;
                  }

                  String time = rootElement.getChildTextTrim ("timestamp");
                  if (time == null)
                  {
                      m_log.log (2, "sc", "SystemCacheData::getAgentTrans: no timestamp tag");
                      return null;
                  }
                  
                  
                  // Tuple fields go out in the order auctionID, price, quantity, timestamp,
                  // buyerID, sellerID, copied as trimmed text.
                  xmlStr.append("<transTuple>");
                  xmlStr.append("<auctionID>");
                  xmlStr.append(auctionID);
                  xmlStr.append("</auctionID>");

                  xmlStr.append("<price>");
                  xmlStr.append(price);
                  xmlStr.append("</price>");

                  xmlStr.append("<quantity>");
                  xmlStr.append(qty);
                  xmlStr.append("</quantity>");
                  
                  xmlStr.append("<timestamp>");
                  xmlStr.append(time);
                  xmlStr.append("</timestamp>");
                  
                  xmlStr.append("<buyerID>");
                  xmlStr.append(buyer);
                  xmlStr.append("</buyerID>");
                  
                  xmlStr.append("<sellerID>");
                  xmlStr.append(seller);
                  xmlStr.append("</sellerID>");                
                  xmlStr.append("</transTuple>");
              }
          } // end of while

          if ( type== 'b' )
          {
              xmlStr.append("</list></buy>");
          }
          else if ( type== 's' )
          {
              xmlStr.append("</list></sell>");
          }
          return xmlStr;
      }
  } //getAgentTrans()




    
  /**
   * Keeps only the latest quote for each ID.
   */
  public void addQuote (int id, String s)
  {
    synchronized (m_quoteData)
    {
      m_quoteData.put (new Integer (id), s);
    }
  } //addQuote()


  public String getQuote (int id)
  {
    synchronized (m_quoteData)
    {
      return (String) m_quoteData.get (new Integer (id));
    }
  } //getQuote()









  /**
   * Replaces any auction already stored under the same ID.
   */
  public void addAuction (int id, String host, int port, int status)
  {
    synchronized (m_auctionIDs)
    {
      m_auctionIDs.put (new Integer (id), new AuctionInfo (id, host, port, status));
    }
  } //addAuction()







  /**
   * Replaces the stored string, then logs it after the lock is released.
   */
  public void addGameAuctionIDs (String s)
  {
    synchronized (m_gameAuctionIDs)
    {
      m_gameAuctionIDs = s;
    }
    
    m_cacheLog.writeToLog (s);
  } //addGameAuctionIDs()


  public String getGameAuctionIDs ()
  {
    synchronized (m_gameAuctionIDs)
    {
      return m_gameAuctionIDs;
    }
  } //getGameAuctionIDs()


  /**
   * Null when the auction is unknown.
   */
  public AuctionInfo getAuction (int id)
  {
    synchronized (m_auctionIDs)
    {

      AuctionInfo d = (AuctionInfo) m_auctionIDs.get (new Integer (id));

      return d;
    }
  } //getAuction()


  /**
   * Returns an empty string when the auction is unknown.
   */
  public String getAuctionHost (int id)
  {
    synchronized (m_auctionIDs)
    {
      AuctionInfo ai = (AuctionInfo) m_auctionIDs.get (new Integer (id));
      if (ai == null)
	{
	  m_log.log (2, "sc", "CacheCacheData::getAuctionHost: no auction ID found: " + id);
	  return "";
	}
      else
	return ai.getHost ();
    }
  } //getAuctionHost()



  /**
   * Returns -1 when the auction is unknown.
   */
  public int getAuctionPort (int id)
  {
    synchronized (m_auctionIDs)
    {
      AuctionInfo ai = (AuctionInfo) m_auctionIDs.get (new Integer (id));
      if (ai == null)
	{
	  m_log.log (2, "sc", "CacheCacheData::getAuctionHost: no auction ID found: " + id);
	  return -1;
	}
      else
	return ai.getPort ();
    }
  } //getAuctionPort()



  /**
   * Returns -1 when the auction is unknown; after addAuctionClosed the status is 2.
   */
  public int getAuctionStatus (int id)
  {
    synchronized (m_auctionIDs)
    {
      AuctionInfo ai = (AuctionInfo) m_auctionIDs.get (new Integer (id));
      if (ai == null)
	{
	  m_log.log (2, "sc", "CacheCacheData::getAuctionHost: no auction ID found: " + id);
	  return -1;
	}
      else
	return ai.getStatus ();
    }
  } //getAuctionStatus()










  public void setGameRunning (boolean state)
  {
    synchronized (m_game)
    {
      m_game.setRunning (state);
    }
  } //setGameRunning()


  public boolean isGameRunning ()
  {
    synchronized (m_game)
    {
      return m_game.getRunning ();
    }
  } //isGameRunning()

  /**
   * Overwrites the end time given to setGameInfo with the current wall-clock time in milliseconds
   * and logs a gameEnded record; the running flag is not changed here.
   */
  public void gameEnded()
  {
      synchronized (m_game)
      {
	  // we need to know the end time of the game
	  Date t = new Date();
	  long now = t.getTime();
	  m_game.setEndTime(now);
	  String s = "<gameEnded>" + "<gameID>"+m_game.getID() +"</gameID>" + "<timeEnded>" + now + "</timeEnded>" + "</gameEnded>";
	  m_cacheLog.writeToLog (s);
      }
  } //gameEnded()






  /**
   * Stores the fields under the game lock, then logs the gameInfo record after releasing it.
   */
  public void setGameInfo (int id, long st, long et, String gf)
  {
      // record the game info
      synchronized (m_game)
      {
	  m_game.setID (id);
	  m_game.setStartTime (st);
	  m_game.setEndTime (et);
	  m_game.setType (gf);
      }
      
      //write the info to the log file
      String s = "<gameInfo>" + "<id>" + String.valueOf (id) + "</id>" + "<startTime>" + String.valueOf (st) + "</startTime>" + "<endTime>" + String.valueOf (et) + "</endTime>" + "<gameFile>" + gf + "</gameFile>" + "</gameInfo>";
      m_cacheLog.writeToLog (s);
  } //setGameInfo ()
  




  /**
   * Wraps param into the full reply so getGameCreationParam can return it unchanged; a null param
   * throws NullPointerException at param.length().
   */
  public void setGameCreationParam (String param)
  {
    StringBuffer buf = new StringBuffer (param.length () + 50);
    buf.append ("<getGameCreationParam>");
    buf.append (param);
    buf.append ("<commandStatus>0</commandStatus></getGameCreationParam>");
    m_gameParam = buf.toString ();
  } //setGameCreationParam()





  /**
   * Values accumulate in call order until reset empties the buffer.
   */
  public void appendToGameCreateValue (String s)
  {
    synchronized (m_gameCreateValues)
    {
      m_gameCreateValues.append (s);
    }
  } //appendToGameCreateValue()

  public String getGameCreateValue ()
  {
      synchronized (m_gameCreateValues)
	  {
	      return m_gameCreateValues.toString ();
	  }
  } //getGameCreateValue ()

  public String getGameCreationParam ()
  {
    // m_gameParam may be null, so it cannot serve as a lock
    return m_gameParam;
  } //getGameCreationParam()



 /**
  * Logs the close, records its time and marks a known auction with status 2. getAuction takes the
  * m_auctionIDs lock while m_auctionClosed is held, so this path locks closed auctions before
  * auctions.
  */
 public void addAuctionClosed (int id, long t)
  {
    synchronized (m_auctionClosed)
    {
      String s = "<auctionClosed>" + "<auctionID>" + String.valueOf (id) + "</auctionID>" + "<timeClosed>" + String.valueOf (t) + "</timeClosed>" + "</auctionClosed>";
      m_cacheLog.writeToLog (s);

      // Closing the same auction twice overwrites the stored time but logs both records.
      m_auctionClosed.put (new Integer (id), new Long (t));
      // a closed auction gets no more bids forwarded
      AuctionInfo ai = getAuction (id);
      if (ai != null) ai.setStatus (2);
    }
  } //addAuctionClosed()





  /**
   * Logs the running flag and the contents of several structures at level 2, taking one lock at a
   * time; events, commit info, policies and closed auctions are not printed.
   */
  public void print ()
  {

    synchronized (m_game)
    {

      m_log.log (2, "sc", "CacheCacheData::print: sc-gameRunning: " + m_game.getRunning ());  
    }


    synchronized (m_clientPrefData)
    {
      Set cs = m_clientPrefData.entrySet ();
      Iterator i = cs.iterator ();
      while (i.hasNext ())
      {
	Map.Entry me = (Map.Entry) i.next ();
	m_log.log (2, "sc", "CacheCacheData::print: sc-clientPref: " + me.getKey () + ":" + me.getValue ());
      }
    }




    synchronized (m_transData)
    {
      Set ts = m_transData.entrySet ();
      Iterator i = ts.iterator ();
      while (i.hasNext ())
      {
	Map.Entry me = (Map.Entry) i.next ();
	m_log.log (2, "sc", "CacheCacheData::print: sc-trans: " + me.getKey () + ": " + me.getValue ());
      }
    }






    synchronized (m_bidData)
    {
      Set bs = m_bidData.entrySet ();
      Iterator i = bs.iterator ();
      while (i.hasNext ())
      {
	Map.Entry me = (Map.Entry) i.next ();
	m_log.log (2, "sc", "CacheCacheData::print: sc-bid: " + me.getKey () + ": " + me.getValue ());
      }
    }



    synchronized (m_quoteData)
    {
      Set qs = m_quoteData.entrySet ();
      Iterator i = qs.iterator ();
      while (i.hasNext ())
      {
	Map.Entry me = (Map.Entry) i.next ();
	m_log.log (2, "sc", "CacheCacheData::print: sc-quote: " + me.getKey () + ": " + me.getValue ());
      }
    }



    synchronized (m_auctionIDs)
    {
      Set as = m_auctionIDs.entrySet ();
      Iterator i = as.iterator ();
      while (i.hasNext ())
      {
	Map.Entry me = (Map.Entry) i.next ();
	m_log.log (2, "sc", "CacheCacheData::print: sc-auction: " + me.getKey () + ": " + me.getValue ());
      }
    }



    synchronized (m_gameAuctionIDs)
    {
      m_log.log (2, "sc", "CacheCacheData::print: sc-gameAuctionIDs: " + m_gameAuctionIDs);
    }


    synchronized (m_gameAgents)
    {
        Set p = m_gameAgents.entrySet ();
	Iterator i = p.iterator ();
	while (i.hasNext ())
	{
	    Map.Entry me = (Map.Entry) i.next ();
	    m_log.log (2, "sc", "CacheCacheData::print: sc-agent: " + me.getKey () + ": " + me.getValue ());
	}
    }



  } //print()


  /**
   * FileWriter creates or truncates fName, and the finally block closes it even if a write throws.
   * Records go out in a fixed order: timestamp, creation values, game, preferences, events, commit
   * info, transactions, bids, quotes, auctions, auction IDs, agents, closed auctions, policies.
   * Newlines are stripped so each record fits on one line.
   */
  public void writeToFile (String fName) throws IOException
  {
    FileWriter writer = new FileWriter (fName);
    try {

    TimeStamp ts = new TimeStamp ();
    long now = ts.longValue ();

    writer.write ("<generated>" + "<time>" + now + "</time>" + "</generated>" + "\n");

    synchronized (m_gameCreateValues)
    {
	// Stripping newlines keeps each record on a single line of the file.
	String str = m_gameCreateValues.toString ().replaceAll ("\n", "");
	writer.write (str + "\n");
    }

    
    synchronized (m_game)
    {
      String str = m_game.toString ().replaceAll ("\n", "");
      writer.write (str + "\n");
    }



    
    synchronized (m_clientPrefData)
    {
      Set cs = m_clientPrefData.entrySet ();
      Iterator i = cs.iterator ();
      while (i.hasNext ())
      {
	Map.Entry me = (Map.Entry) i.next ();
	String str = me.getValue ().toString ().replaceAll ("\n", "");
	writer.write (str + "\n");
      }
    }


    synchronized (m_events) // write the events to the cache data
    {
        // write the agent's task preference
        Set es = m_events.entrySet ();
        Iterator i = es.iterator ();
        while (i.hasNext ())
        {
          Map.Entry me = (Map.Entry) i.next ();
          // Event keys are Integers, as addEvents stores them.
          int agentid = ((Integer) me.getKey ()).intValue (); 
          String str = "<getEvents>" + "<agent>" + String.valueOf (agentid) + "</agent>" + "<taskPreferences><list>";
          
          Set es_t = ((HashMap) me.getValue ()).entrySet ();
          Iterator j = es_t.iterator ();
          while (j.hasNext ())
          {
            Map.Entry me_t = (Map.Entry) j.next ();
            // Task strings are joined in HashMap order, not time order.
            str += (String) me_t.getValue ();
          }
          str += "</list></taskPreferences></getEvents>";
          writer.write (str + "\n");
          // Events and commit info are also written to the cache log each time writeToFile runs.
          m_cacheLog.writeToLog(str); // we also write the event in the cache syslog.
        }
    }

    synchronized (m_commitInfo) 
    {
      // write the agent's commit ready information
      Set cis = m_commitInfo.entrySet ();
      Iterator i = cis.iterator ();
      while (i.hasNext ())
      {
        Map.Entry me = (Map.Entry) i.next ();
        // Commit info keys are Strings, as addCommitInfo stores them.
        String agentid = (String) me.getKey ();
        
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("<getCommitInfo>");
        strBuf.append("<agent>");
        strBuf.append(agentid);
        strBuf.append("</agent>");
        strBuf.append("<commitedItems><list>");
        strBuf.append((StringBuffer) me.getValue());
        strBuf.append("</list></commitedItems></getCommitInfo>");
        
        String str = strBuf.toString();
        str = str.replaceAll ("\n", "");
        
        writer.write (str + "\n");
        m_cacheLog.writeToLog(str);
      }
    }

    synchronized (m_transData)
    {
      Set ts2 = m_transData.entrySet ();
      Iterator i = ts2.iterator ();
      while (i.hasNext ())
      {
	Map.Entry me = (Map.Entry) i.next ();
	String str = me.getValue ().toString ().replaceAll ("\n", "");
	writer.write (str + "\n");
      }
    }




    // get all submitted bids
    synchronized (m_bidData)
    {
      Set bs = m_bidData.entrySet ();
      Iterator i = bs.iterator ();
      while (i.hasNext ())
      {
	Map.Entry me = (Map.Entry) i.next ();
	String str = me.getValue ().toString ().replaceAll ("\n", "");
	writer.write (str + "\n");
      }
    }


    synchronized (m_quoteData)
    {
      Set qs = m_quoteData.entrySet ();
      Iterator i = qs.iterator ();
      while (i.hasNext ())
      {
	Map.Entry me = (Map.Entry) i.next ();
	String str = me.getValue ().toString ().replaceAll ("\n", "");
	writer.write (str + "\n");
      }
    }



    // get the auction information
    synchronized (m_auctionIDs)
    {
      Set as = m_auctionIDs.entrySet ();
      Iterator i = as.iterator ();
      while (i.hasNext ())
      {
	Map.Entry me = (Map.Entry) i.next ();
	// Takes the first two ':'-separated tokens of the AuctionInfo's string form as host and port
	// and ignores any further ones; fewer than two tokens throw NoSuchElementException.
	StringTokenizer stok = new StringTokenizer (me.getValue ().toString (), ":");
	String host = stok.nextToken ().replaceAll ("\n", "");
	String port = stok.nextToken ().replaceAll ("\n", "");
	String str = me.getKey ().toString ().replaceAll ("\n", "");
	writer.write ("<auction>" + "<id>" + str + "</id>" + "<host>" + host + "</host>" + "<port>" + port+ "</port>" + "</auction>" + "\n");
      }
    }



    synchronized (m_gameAuctionIDs)
    {
      String str = m_gameAuctionIDs.replaceAll ("\n", "");
      writer.write (str);
    }


    synchronized (m_gameAgents)
    {
        Set p = m_gameAgents.entrySet ();
	Iterator i = p.iterator ();
	while (i.hasNext ())
	{
	    Map.Entry me = (Map.Entry) i.next ();
	    String keyStr = me.getKey ().toString ().replaceAll ("\n", ""); 
	    String valStr = me.getValue ().toString ().replaceAll ("\n", ""); 
	    writer.write ("<agent>" + "<id>" + keyStr + "</id>" + "<name>" + valStr + "</name>" + "</agent>" + "\n");
	}
    }
    






    //write the status of the auction that are closed
    synchronized (m_auctionClosed)
    {
        Set p = m_auctionClosed.entrySet ();
	Iterator i = p.iterator ();
	while (i.hasNext ())
	{
	    Map.Entry me = (Map.Entry) i.next ();
	    String keyStr = me.getKey ().toString ().replaceAll ("\n", ""); 
	    String valStr = me.getValue ().toString ().replaceAll ("\n", ""); 
	    writer.write ("<auctionClosed>" + "<auctionID>" + keyStr + "</auctionID>" + "<timeClosed>" + valStr + "</timeClosed>" + "</auctionClosed>" +"\n");
	}
    }




    
    synchronized (m_auctionPolicy)
    {
        Set p = m_auctionPolicy.entrySet ();
	Iterator i = p.iterator ();
	while (i.hasNext ())
	{
	    Map.Entry me = (Map.Entry) i.next ();
	    auctionPolicy obj = (auctionPolicy) me.getValue ();
	    
	    String str = obj.toString ().replaceAll ("\n", "");
	    writer.write (str + "\n");
	}
    }
    



    } finally {
      writer.close ();
    }
  } //writeToFile()


  
  /**
   * Delegates under the m_cacheLog lock.
   */
  public void openLogs (String logDir)
  {
      synchronized (m_cacheLog)
      {
	  m_cacheLog.openLogs ();
      }
  } //openLogs()


  public void closeLogs ()
  {
      synchronized (m_cacheLog)
      {
	  m_cacheLog.closeLogs ();
      }
  } //closeLogs


  /**
   * Same lock as setCustomLog, openLogs and closeLogs.
   */
  public void writeToLog (String data)
  {
      synchronized (m_cacheLog)
	  {
	      m_cacheLog.writeToLog (data);
	  }
  } //writeToLog()





  public int getGameID ()
  {
      synchronized (m_game)
      {
	  return m_game.getID ();
      }
  } //getGameID()

  

  public long getGameStartTime ()
  {
      synchronized (m_game)
      {
	  return m_game.getStartTime ();
      }
  } //getGameStartTime()


  public long getGameEndTime ()
  {
      synchronized (m_game)
      {
	  return m_game.getEndTime ();
      }
  } //getGameEndTime()


  public String getGameType ()
  {
      synchronized (m_game)
      {
	  return m_game.getGameFile ();
      }
  } //getGameType()



  /**
   * The game's string form with newlines removed, the same text writeToFile puts on its game line.
   */
  public String getRunningGameStr ()
  {
      return m_game.toString ().replaceAll ("\n", "");
  } //getRunningGameStr()




  /**
   * Returns the concatenated tasks whose time is at or before now, wrapped in <list>, or null if
   * addEvents never ran for the agent. Tasks are not removed, so later calls return them again.
   * Example: tasks at 100 and 200 with now 150 give only the task at 100; the one at 200 is only
   * logged.
   */
  public String getEvents (int id, long now)
  {
      StringBuffer ret = new StringBuffer ();
      ret.append ("<list>");
      
      HashMap agentHash; 
      synchronized (m_events)
      {
          if (m_events.containsKey (new Integer (id)))
          {
              agentHash = (HashMap) m_events.get ((new Integer (id)));
          } 
          else
          {
            m_log.log (1, "sc", "SystemCacheData::getEvents: the agent hash is not defined when trying to get event for user id = " + id);
            return null;
          }
          
          // get all events older than 'now'
          Set es = agentHash.entrySet ();
          Iterator it = es.iterator ();
          while (it.hasNext ())
          {
            Map.Entry me = (Map.Entry) it.next ();
            Long time = (Long) me.getKey ();
            // Inclusive test: a task whose time equals now is returned.
            if (now >= time.longValue())
            {
              String str = (String) me.getValue ();
              ret.append (str);
            } 
            else
            {
              m_log.log (2, "sc", "SystemCacheData::getEvents: Task not arrived yet: now: " + now + ", task time: " + time.longValue ());
            }
          }
          ret.append ("</list>");
          return ret.toString ();
      }
  }


  
  // add event in the hash, id is the user id
  public void addEvents (int id, Element root)
  {
      // get the event time and add it to the m_events hashmap
      synchronized (m_events)
      {
        // Reuses the agent's existing map or starts a new one; the put at the end stores a new
        // one.
        HashMap agentHash;
        if (m_events.containsKey (new Integer (id)))
        {
          agentHash = (HashMap) m_events.get (new Integer (id));
        } 
        else
        {
          agentHash = new HashMap ();
        }
  
        String strTime;
        long time;
        Element nd;
        List taskList;

        // Expects root to carry taskPreferences/list; otherwise nothing is added, but the agent
        // still gets an entry below.
        if (((nd = root.getChild ("taskPreferences")) != null) && ((taskList = nd.getChild ("list").getChildren ()) != null))
        {
            Iterator it = taskList.iterator();
            
            while (it.hasNext ())
            {
              Element tuple = (Element) it.next ();
              strTime = tuple.getChildTextTrim ("time");
              // A tuple without a time stops the loop. For a new agent the earlier tuples are
              // lost, since the final put is skipped; for an existing agent they are already in
              // its stored map.
              if (strTime == null)
              {
                        m_log.log (1, "sc", "SystemCacheData::addEvents: event time is not defined");
                        return;
              }
              // A non-numeric time throws NumberFormatException to the caller.
              time = Long.parseLong (strTime);
              
              // output the whole xml response to a String.
              String s = XMLUtils.elementToString (tuple);
              // if there is an error printing the xml received
              if (s ==  null)
              {
                        m_log.log (1, "sc", "SystemCacheData::addEvents: Cannot output XML string.");
              }
              else
              {
                m_log.log (2, "sc", "SystemCacheData::addEvents: agent " + id + ": " + s);
                Long key = new Long (time);
                // Tasks with the same time are concatenated in arrival order. Example: two tuples
                // with time 300 become one string under key 300.
                if (agentHash.containsKey (key))
                {
                    s = ((String) agentHash.get (key)) + s;
                    agentHash.put (key, s);
                } 
                else
                {
                  agentHash.put (key, s);
                }
              }
            } 
        } 
        else
        {
            m_log.log (2, "sc", "SystemCacheData::addEvents: corrupted XML string: " + root);
        }
        
        // Also runs when the XML was malformed, so the agent then has an empty map and getEvents
        // returns "<list></list>" rather than null.
        m_events.put (new Integer (id), agentHash);
      }
  }

  
  // get the auction and bid IDs of all bids of an agent
  public String getAgentBids (int currentAgentID)
  {
      // Lists the auction and bid IDs of every stored bid whose agentID matches; any bid that
      // cannot be parsed turns the whole reply into a status 1 element.
      String xmlBid = "";
      String reply = "<recoverBidIDs><auctionBidIDs><list>";

      synchronized (m_bidData)
      {
          Set bs = m_bidData.entrySet ();
          Iterator i = bs.iterator ();
          while (i.hasNext ())
          {
              Map.Entry me = (Map.Entry) i.next ();
              xmlBid = me.getValue ().toString ();
              
              int auctionID;
              int bidID;
              int xmlagentID;
              Element rootElement = null;
              try
              {
                  SAXBuilder builder = new SAXBuilder ();
                  // do not resolve external entities
                  builder.setFeature ("http://xml.org/sax/features/external-general-entities", false);
                  builder.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
                  Document doc = builder.build (new CharArrayReader (xmlBid.toCharArray ()));
                  rootElement = doc.getRootElement ();
              } 
              catch (JDOMException e)
              {
                  m_log.log (1, "sc", "SystemCacheData::getAgentBids: the xml content is corrupted: " + xmlBid);
                  e.printStackTrace ();
                  reply = "<recoverBidIDs><commandStatus>1</commandStatus></recoverBidIDs>";
                  return reply;
              }
              catch (IOException e)
              {
                  m_log.log (1, "sc", "SystemCacheData::getAgentBids: IOException");
                  e.printStackTrace ();
                  reply = "<recoverBidIDs><commandStatus>1</commandStatus></recoverBidIDs>";
                  return reply;
              }
              
              // A matching bid adds
              // <auctionBidIDsTuple><auctionID>a</auctionID><bidID>b</bidID></auctionBidIDsTuple>.
              xmlagentID = XMLUtils.getIntValue (rootElement, "agentID");
              if (currentAgentID == xmlagentID)
              {
                  auctionID = XMLUtils.getIntValue (rootElement, "auctionID");
                  bidID = XMLUtils.getIntValue (rootElement, "bidID");
                  reply = reply + "<auctionBidIDsTuple>";
                  reply = reply + "<auctionID>" + auctionID + "</auctionID><bidID>" + bidID + "</bidID>";
                  reply = reply + "</auctionBidIDsTuple>";
              }
              
          } // end of while
          // more is 0 because every matching bid goes out in this one reply.
          reply = reply + "</list></auctionBidIDs><more>0</more><commandStatus>0</commandStatus></recoverBidIDs>";
          return reply;
      }
  }
  
  /**
   * Appends to the agent's buffer, so each call extends rather than replaces that agent's commit
   * info.
   */
  public void addCommitInfo (String agentID, String strCommit)
  {
      synchronized (m_commitInfo)
      {
        StringBuffer agentBuffer;
          if (m_commitInfo.containsKey (agentID))
          {
            agentBuffer = (StringBuffer) m_commitInfo.get (agentID);
          }
          else
          {
              agentBuffer = new StringBuffer ();
          }
          
          // An existing buffer is changed in place; the put matters only for a new one.
          agentBuffer.append (strCommit);
          m_commitInfo.put (agentID, agentBuffer);
      }
  }

  /**
   * An unknown agent gets an empty buffer inserted and an empty string back, so writeToFile then
   * writes an empty commitedItems record for that agent.
   */
  public String getCommitInfo (String agentID)
  {
    synchronized (m_commitInfo)
    {
        StringBuffer agentBuffer;
        if (m_commitInfo.containsKey (agentID))
        {
          agentBuffer = (StringBuffer) m_commitInfo.get (agentID);
        }
        else
        {
          agentBuffer = new StringBuffer ();
          m_commitInfo.put (agentID, agentBuffer);
        }
        return (agentBuffer.toString ());
    }
  }
}
