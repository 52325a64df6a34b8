/*
 * Handles the XML requests that agents send to the agent manager. handleMsg parses each message
 * into a JDOM tree, takes the root element's name as the opcode and routes it to one handler per
 * opcode. Handlers check the caller through agentCannotPlay, pull request values into the shared
 * m_requiredParams parser, read or update the shared SystemCacheData, and answer over the agent's
 * HostMessenger through send or sendError. Bid requests are rewritten with the caller's agentID
 * and a fresh messageID from m_msgSequence, then forwarded through sendToAuction, whose status
 * code picks the reply. A successful auth changes the caller's ID object, and every later request
 * uses that ID to decide what the agent may see.
 */
package ab3d.systemmanager;

import ab3d.comm.HostMessenger;
import ab3d.comm.TACProtocol;
import ab3d.util.AB3DConsts;
import ab3d.util.AB3DGlobFactory;
import ab3d.util.AB3DObj;
import ab3d.util.ID;
import ab3d.util.Log;
import ab3d.util.Sequence;
import ab3d.util.SortedVector;
import ab3d.util.TACMsg;
import ab3d.util.TimeStamp;
import ab3d.util.XMLUtils;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Provides all the XML message handlers for the agent manager.  All calls that are
 * made from the agent manager get dispatched through this class.
 */

public class AgentManagerServices extends AB3DObj
{
  /**
   * Static, so every instance shares it. Each constructor call replaces it, which means the last
   * constructed instance decides where all instances log.
   */
  private static Log m_log;

  /**
   * Reused parser for the required elements of whichever request is being handled. Each parse
   * replaces the previous contents, so a handler must extract its values before it parses again.
   * Handlers share this object, so they rely on handleMsg's lock to keep one request from
   * overwriting another's values.
   */
  private AB3DParameters m_requiredParams;
  /**
   * Reused in the same way for optional elements; only transInfo fills it, to read an optional
   * type.
   */
  private AB3DParameters m_optionalParams;

  /**
   * Game state that almost every handler reads or updates: auctions, quotes, bids, transactions,
   * events, commit records, game membership and whether a game is running.
   */
  private SystemCacheData m_systemCache;

  /**
   * Searched by getNextGame for the agent's next game when no explicitly created game lists the
   * agent.
   */
  private SortedVector m_gameList;

  /**
   * User table that auth checks names and passwords against.
   */
  private AB3DUsers m_users;

  /**
   * Source of message IDs. Each bid request takes the next value, and that value becomes the bid
   * ID returned to the agent and, in submitBid, the key of the cached bid record.
   */
  private Sequence m_msgSequence;

  /**
   * Created lazily by elementToString and kept for later calls, together with the print writer
   * over it.
   */
  private StringWriter m_sw;
  private PrintWriter m_pw;
  /**
   * Serializer configured lazily by elementToString: no newlines, no XML declaration or encoding,
   * and whitespace-only text trimmed.
   */
  XMLOutputter m_serializer;

  public AgentManagerServices(Log l,
                              SystemCacheData sc,
                              SortedVector sv,
                              AB3DUsers users,
                              Sequence sequence) throws IOException,Exception
  {
    // Because m_log is static, this assignment also changes where any other instance logs.
    m_log = l;

    // Each instance gets its own pair of parsers, which all of its handlers share.
    m_requiredParams = new AB3DParameters();
    m_optionalParams = new AB3DParameters();

    m_systemCache = sc;

    m_gameList = sv;

    m_users = users;

    m_msgSequence = sequence;
  }

  //----------------------------------------------------------------------
  //
  // Sends the message on to the auction agent.  If the auction does not exist or has closed
  // it not a failure; just return.  A send that fails returns 0, an internal error.
  //
  //----------------------------------------------------------------------
  private synchronized int sendToAuction(Integer auctionID,String xmlMsg)
  {
    // Return codes: -1 when the cache has no auction with this ID, 0 when the auction is open but
    // the write throws IOException, and otherwise the auction's own status. The message is written
    // only when that status is 1. Any other status is returned without sending; the callers map 2
    // to auctionClosed.
    AuctionInfo auc = m_systemCache.getAuction(auctionID);
    if (auc == null) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am",
                  "AgentManagerServices::sendToAuction: no auction in cache for auction: " + auctionID + " message ! sent");
      }
      return -1;
    }

    if (m_log.shouldLog(2)) {
      m_log.log(2,"am","AgentManagerServices::sendToAuction (auction-id/xml/auction): "
                + auctionID + "/" + xmlMsg + "/" + auc.toString() );
    }

    int auctionStatus = auc.getStatus();

    // Only status 1 gets the message, and callers treat a return of 1 as accepted.
    if (auctionStatus == 1) {
      try {
        auc.send(xmlMsg);
      } catch (IOException e) {
        if (m_log.shouldLog(1)) {
          m_log.log(1,"am",
                    "AgentManagerServices::sendToAuction: ERROR sending message to auction: (id/xmlMsg): " + auctionID + "/" + xmlMsg +
            " IOException:" + e);
        }
        // Returning 0 reports a failed write, which every caller maps to internalError.
        return 0;
      }
    } else {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am",
                  "AgentManagerServices::sendToAuction: auction closed, msg not sent to auction: (id/status): " +
          auctionID + ", " + auctionStatus);
      }
    }

    return auctionStatus;
  }

  //----------------------------------------------------------------------
  //
  //----------------------------------------------------------------------
  private synchronized void send(HostMessenger out,String xmlMsg,ID agentID)
  {
    // A null messenger turns every reply into a silent no-op, so handlers can run without a live
    // connection.
    if (out == null) {
      return;
    }

    if (m_log.shouldLog(2)) {
      m_log.log(2,"am","AgentManagerServices::send: command message out: " + xmlMsg);
    }

    // Dump it back over the socket to the agent.
    try {
      // An IOException is only logged. The calling handler still returns normally, and the agent
      // gets no reply.
      out.send(xmlMsg);
    } catch (IOException e) {
      if (m_log.shouldLog(1)) {
        m_log.log(1,"am",
                  "AgentManagerServices::sendError: error sending message to agent: (id/xml): " +
                  agentID.get() + "/" + xmlMsg);
      }
    }
  }

  //----------------------------------------------------------------------
  //
  //----------------------------------------------------------------------
  private synchronized void sendError(HostMessenger out,String opcode,String statusStr,ID agentID)
  {
    if (out == null) {
      return;
    }

    try {
      // Builds <opcode><commandStatus>code</commandStatus></opcode>, where code is looked up from
      // statusStr in the COMMAND_STATUS table. For example, opcode getQuote with valueNAN yields a
      // getQuote element holding the valueNAN code. Text trimming is turned off, so the code is
      // written as the table gives it.
      XMLOutputter outp = new XMLOutputter();
      outp.setTextTrim(false);

      Element el = new Element(opcode);
      Document doc = new Document(el);

      el.addContent(new Element("commandStatus").setText(AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,statusStr)));

      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::send: command message out: " + outp.outputString(doc));
      }

      out.send(outp.outputString(doc));
    } catch (Exception e) {
      if (m_log.shouldLog(1)) {
        m_log.log(1,"am",
                  "AgentManagerServices::send: error sending message to agent: (id/opcode): " +
                  agentID.get() + "/" + opcode);
      }
    }
  }

  //----------------------------------------------------------------------
  //
  // Take/extract/parse/dispatch the requests from the agents that come over the socket,
  // calling the correct methods based on the opcode in the XML string.
  //
  //----------------------------------------------------------------------
  public synchronized int handleMsg(HostMessenger out,String xmlMsg,ID agentID)
  {
    if (m_log.shouldLog(2)) {
      m_log.log(2,"am","AgentManagerServices::handleMsg: agent-msg (agentID/msg): " + agentID.get() + "/" + xmlMsg);
    }

    Element rootElement = null;

    // A parse failure of any kind gets an internalError under the generic opcode ab3d, because no
    // opcode is known yet, and the method returns 0.
    try {
      SAXBuilder builder = new SAXBuilder();

      // Agent input is untrusted; do not resolve external entities.
      builder.setFeature("http://xml.org/sax/features/external-general-entities",false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities",false);

      // A new builder is created for each message, so no parser state carries from one request to
      // the next.
      Document doc = builder.build( new CharArrayReader( xmlMsg.toCharArray() ) );
      rootElement = doc.getRootElement();
    } catch (Exception e) {
      if (m_log.shouldLog(1)) {
        m_log.log(1,"am","AgentManagerServices::handleMsg: error processing xml: " + xmlMsg + e);
      }

      sendError(out,"ab3d","internalError",agentID);
      return 0;
    }

    // Get the opcode for the message.
    String opcode = rootElement.getName();
    if (opcode == null) {
      if (m_log.shouldLog(1)) {
        m_log.log(1,"am","AgentManagerServices::handleMsg: no opcode in message: " + xmlMsg);
      }

      // missingElement is also reported under ab3d, because there is no usable opcode to answer
      // under.
      sendError(out,"ab3d","missingElement",agentID);
      return 0;
    }

    // The cache is checked before any opcode is dispatched, so every handler below may use
    // m_systemCache without a null check.
    if (m_systemCache == null) {
      if (m_log.shouldLog(1)) {
        m_log.log(1,"am","AgentManagerServices::handleMsg: game cache null");
      }

      sendError(out,opcode,"internalError",agentID);
      return 0;
    }

    //-------------------------------------------------------------
    // These messages can be processed before know if the game is running
    // or not.
    //-------------------------------------------------------------

    int rc = 0;

    // While we are authenticating this client, also set the clients' agentID
    // to one that is newly assigned.
    if (opcode.equals("auth")) {
      // auth returns before the game-running check, so agents can log in between games. On success
      // it replaces the value in agentID, and later messages that pass the same ID object are
      // handled as that user.
      return auth(out,rootElement,agentID);
    } 

    if (opcode.equals("quit")) {
      // quit is also answered before the game-running check; it checks authentication itself.
      return quit(out,agentID);
    }

    if (opcode.equals("serverTime")) {
      // Answered to any caller, logged in or not, with no game running required.
      return serverTime(out,agentID);
    }

    // Undocumented; forces am to exit when the admin agent calls it while debug logging is on.
    if (opcode.equals("undoc_kill") && agentID.get() == AB3DConsts.ADMIN_USER_ID) {

      // The exit happens only when level-2 logging is on. Otherwise the request falls through to
      // the game-running check and, once past it, ends as unknownMsg.
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::handleMsg: hard kill, exiting");

        System.exit(0);
      }
    }

    //-------------------------------------------------------------
    // These messages can not be processed unless the game is running.
    //-------------------------------------------------------------

    if (!gameRunning(out,agentID,opcode)) {
      // gameRunning has already sent gameNotRunning to the agent, so only the return remains.
      return 0;
    }

    //-------------------------------------------------------------
    // We have now verified that the game is running; do not put any command
    // processing ahead of this point.
    //-------------------------------------------------------------

    if (opcode.equals("getGameAuctionIDs")) {
      return getGameAuctionIDs(out,rootElement,agentID);
    }

    if (opcode.equals("getGameParams")) {
      return getGameParams(out,rootElement,agentID);
    }

    if (opcode.equals("nextGame")) {
      // The incoming opcode is nextGame, but the handler's own agentNotAuth error goes out under
      // getNextGame.
      return getNextGame(out,rootElement,agentID);
    }

    if (opcode.equals("initialLastTransID")) {
      return initialLastTransID(out,rootElement,agentID);
    }

    if (opcode.equals("recoverBidIDs")) {
      return recoverBidIDs(out,rootElement,agentID);
    }

    if (opcode.equals("bidInfo")) {
      return bidInfo(out,rootElement,agentID);
    }

    if (opcode.equals("getQuote")) {
      return getQuote(out,rootElement,agentID);
    }

    if (opcode.equals("submitBid")) {
      // The bid handlers also receive the raw message text, because they forward it with extra
      // elements spliced in rather than rebuilding it from the tree.
      return submitBid(out,rootElement,agentID,xmlMsg);
    }

    if (opcode.equals("replaceBid")) {
      return replaceBid(out,rootElement,agentID,xmlMsg);
    }

    if (opcode.equals("withdrawBid")) {
      return withdrawBid(out,rootElement,agentID,xmlMsg);
    }

    if (opcode.equals("transIDs")) {
      return transIDs(out,rootElement,agentID);
    }

    if (opcode.equals("transInfo")) {
      return transInfo(out,rootElement,agentID);
    }

    if (opcode.equals("getEvents")) {
      return getEvents(out,rootElement,agentID);
    }

    if (opcode.equals("addCommitInfo")) {
      return addCommitInfo(out,rootElement,agentID);
    }

    if (opcode.equals("getCommitInfo")) {
      return getCommitInfo(out,rootElement,agentID);
    }

    if (opcode.equals("getGameCreationParam")) {
      return getGameCreationParam(out,agentID);
    }

    if (m_log.shouldLog(2)) {
      m_log.log(2,"am","AgentManagerServices::handleMsg: unknown msg: " + xmlMsg);
    }

    // Any opcode not matched above gets unknownMsg under its own name. This includes undoc_kill
    // from an agent that does not meet the exit condition.
    sendError(out,opcode,"unknownMsg",agentID);
    return 0;
  }

  //----------------------------------------------------------------------
  //
  //----------------------------------------------------------------------
  public boolean agentCannotPlay(HostMessenger out,ID agentID,String opcode)
  {
    // Returns true when the agent must be refused, after sending the matching error when out is
    // non-null. The checks run in a fixed order: admin, seller range, unauthenticated, game
    // membership. The first one that decides wins, so the admin ID passes without any membership
    // check.
    if (agentID.get() == AB3DConsts.ADMIN_USER_ID) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::agentCannotPlay: agent is admin agent, can play");
      }

      return false;
    }

    // Any ID from MAX_SELLER_ID through MIN_SELLER_ID inclusive passes as a seller, also without a
    // membership check.
    if (agentID.get() >= AB3DConsts.MAX_SELLER_ID &&
        agentID.get() <= AB3DConsts.MIN_SELLER_ID) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::agentCannotPlay: agent is seller agent, can play");
      }

      return false;
    }

    // This check comes after the admin and seller tests, so it decides only for an ID outside
    // both.
    if (agentID.get() == AB3DConsts.UNAUTHED_USER_ID) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::" + opcode + ": agent not authed");
      }

      if (out != null) {
        sendError(out,opcode,"agentNotAuth",agentID);
      }

      return true;
    }

    // Membership is looked up by numeric ID in the cache of the current game. A non-member is
    // answered notMemberOfGame.
    if (m_systemCache.isMemberOfGame(agentID.get()) == true) {
      return false;
    }

    if (m_log.shouldLog(2)) {
      m_log.log(2,"am","AgentManagerServices::" + opcode + ": not a member of game: " + agentID.get());
    }

    if (out != null) {
      sendError(out,opcode,"notMemberOfGame",agentID);
    }

    return true;
  }

  //----------------------------------------------------------------------
  //
  //----------------------------------------------------------------------
  public boolean gameRunning(HostMessenger out,ID agentID,String opcode)
  {
    // If the game has not started, then we have to report that.
    if (m_systemCache.isGameRunning()) {
      // Returns true when the cache reports a running game. Otherwise it sends gameNotRunning
      // under the request's opcode and returns false, and handleMsg stops there.
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::" + opcode + ": game running");
      }

      return true;
    }

    if (m_log.shouldLog(2)) {
      m_log.log(2,"am","AgentManagerServices::" + opcode + ": game not running");
    }

    sendError(out,opcode,"gameNotRunning",agentID);
    return false;
  }

  //----------------------------------------------------------------------
  // Get the auction IDs for this particular game.
  //----------------------------------------------------------------------
  public int getGameAuctionIDs(HostMessenger out,Element rootElement,ID agentID)
  {
    // The refusal was already answered inside agentCannotPlay, so this branch only logs.
    if (agentCannotPlay(out,agentID,"getGameAuctionIDs")) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::getGameAuctionIDs: agent can not play: " + agentID.get());
      }

      return 0;
    }

    // Only the presence of the required elements is checked; none of their values is read.
    m_requiredParams.parse(rootElement,AgentManagerParams.getGameAuctionsIDsRequiredParameters);

    if (!m_requiredParams.allPresent()) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::getGameAuctionIDs: missing element");
      }

      sendError(out,"getGameAuctionIDs","missingElement",agentID);
      return 0;
    }

    // The cached string is sent as it is, so it must already be a complete reply document.
    String aucIds = m_systemCache.getGameAuctionIDs();

    if (aucIds == null) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::getGameAuctionIDs: auction ids not found for agentID: " + agentID.get());
      }

      sendError(out,"getGameAuctionIDs","internalError",agentID);
      return 0;
    } else {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::getGameAuctionIDs: returning auction ids for agent: " + agentID.get());
      }

      send(out,aucIds,agentID);
      return 0;
    }
  }

  //----------------------------------------------------------------------
  // Get the game parameters for this particular game.
  //----------------------------------------------------------------------
  public int getGameParams(HostMessenger out,Element rootElement,ID agentID)
  {
    if (agentCannotPlay(out,agentID,"getGameParams")) {
      return 0;
    }

    m_requiredParams.parse(rootElement,AgentManagerParams.getGameParamsRequiredParameters);

    if (!m_requiredParams.allPresent()) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::getGameParams: missing element");
      }

      sendError(out,"getGameParams","missingElement",agentID);
      return 0;
    }

    // Preferences are cached per agent ID. A missing entry is reported as internalError, not as a
    // not-found status.
    String prefs = m_systemCache.getClientPref(agentID.get());
    if (prefs == null) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::getGameParams: client prefs not found for agentID: " + agentID.get());
      }

      sendError(out,"getGameParams","internalError",agentID);
      return 0;
    } else {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::getGameParams: returning prefs for agent: " + agentID.get());
      }

      send(out,prefs,agentID);
      return 0;
    }
  }

  //----------------------------------------------------------------------
  //
  // <nextGame></nextGame>
  //
  //----------------------------------------------------------------------
  public int getNextGame(HostMessenger out,Element rootElement,ID agentID)
  {

    // Only authentication is checked here, not agentCannotPlay, so any logged-in agent may ask,
    // whether or not it is a member of the running game.
    if (agentID.get() == AB3DConsts.UNAUTHED_USER_ID) {
      sendError(out,"getNextGame","agentNotAuth",agentID);
      return 0;
    }

    String ng;

    // gameID stays 0 unless an explicit nextGame record lists this agent and parses fully. A
    // gameID of 0 sends the request to the game-list lookup below.
    int gameID = 0;
    long startTime = 0;
    boolean isPlayer = false;

    // Returns without a reply, like every failure on the explicit-game path below.
    if (m_systemCache == null) {
      if (m_log.shouldLog(1)) {
        m_log.log(1,"am","AgentManagerServices::getNextGame: system cache null");
      }

      return 0;
    }

    // Check if the agent was explicitly assigned to a particular game.
    String xmlStr = m_systemCache.getGameCreateValue();
    // An empty record means no game was explicitly created, and the lookup falls through to the
    // game list.
    if (!xmlStr.equals("")) {
      SAXBuilder builder = null;
      Document doc = null;
      Element rootGameElement = null;

      try {
        builder = new SAXBuilder();

        doc = builder.build( new CharArrayReader( xmlStr.toCharArray() ) );
        rootGameElement = doc.getRootElement();
      } catch (Exception e) {
        if (m_log.shouldLog(1)) {
          m_log.log(1,"am","AgentManagerServices::getNextGame: error processing xml: " +
            xmlStr + e);
        }

        // A parse failure of the stored record returns without any reply to the agent. The missing
        // or bad startTime and gameID cases below do the same.
        return 0;
      }

      // Get the opcode for the message.
      String opcode = rootGameElement.getName();

      if (opcode == null) {
        if (m_log.shouldLog(1)) {
          m_log.log(1,"am","AgentManagerServices::getNextGame: no opcode in message: " + xmlStr);
        }

        return 0;
      }

      // Check if this agent is to be put into this game, and get the start time of the
      // game and its unique identifier.
      if (opcode.equals("nextGame")) {

        // Verify that the agent is supposed to be in this game.
        String players = rootGameElement.getChildTextTrim("players");

        // players is a colon-separated list of IDs, and wrapping both it and the ID in colons
        // makes the match exact. For example, players 3:17:42 becomes :3:17:42:, which contains
        // :17: for agent 17 but not :1: for agent 1. A missing players element becomes the text
        // null and matches no agent.
        int index = (":" + players + ":").indexOf(":" + agentID.get() + ":");

        if (index != -1) {
          isPlayer = true;
        }

        String st = rootGameElement.getChildTextTrim("startTime");
        if (st == null) {
          if (m_log.shouldLog(1)) {
            m_log.log(1,"am","AgentManagerServices::getNextGame: no game startTime specified, game not run" + opcode + "'");
          }

          return 0;
        }

        try {
          // startTime is parsed even when the agent is not listed, so a bad value stops the reply
          // for every agent, listed or not.
          startTime = Long.parseLong(st.trim());
        } catch (NumberFormatException ex) {
          if (m_log.shouldLog(1)) {
            m_log.log(1,"am","AgentManagerServices::getNextGame: error converting start time string to long: " + st.trim() + ", " + ex);
          }

          return 0;
        }

        String id = rootGameElement.getChildTextTrim("gameID");
        if (id == null) {
          if (m_log.shouldLog(1)) {
            m_log.log(1,"am","AgentManagerServices::getNextGame: no game id specified, game not run" + opcode + "'");
          }

          return 0;
        }

        try {
          // gameID is parsed the same way. A value that parses to 0 leaves the agent to the
          // game-list lookup even when it is listed.
          gameID = Integer.parseInt(id.trim());
        } catch (NumberFormatException ex) {
          if (m_log.shouldLog(1)) {
            m_log.log(1,"am","AgentManagerServices::getNextGame: error converting game id string to integer: " + id.trim() + ", " + ex);
          }

          return 0;
        }
      }
    } else {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::getNextGame: getGameCreateValue returns a null");
      }
    }

    // Both conditions are needed. A record that lists the agent but carries gameID 0 also falls
    // back to the game list.
    if (gameID != 0 && isPlayer == true) {
      ng = "<nextGame><gameID>" + gameID + "</gameID><startTime>" + startTime + "</startTime>"
           + "<commandStatus>0</commandStatus></nextGame>";
    } else {
      // Otherwise look up the agent's next game in the game list.
      ng = m_gameList.agentsNextGame(agentID.get());
      // When no scheduled game is found, the reply carries gameID -1 and a startTime
      // NEXT_GAME_CHECK past the current TimeStamp. For example, with now at 1000 and
      // NEXT_GAME_CHECK at 60, the startTime would be 1060.
      if (ng == null) {
        TimeStamp t = new TimeStamp();

        ng = "<nextGame><gameID>-1</gameID><startTime>" + (t.longValue() + AB3DConsts.NEXT_GAME_CHECK) + "</startTime>"
             + "<commandStatus>0</commandStatus></nextGame>";

        if (m_log.shouldLog(2)) {
          m_log.log(2,"am","AgentManagerServices::getNextGame: agent not in next game: " + agentID.get());
        }
      }
    }

    send(out,ng,agentID);
    return 0;
  }

  //----------------------------------------------------------------------
  //
  //----------------------------------------------------------------------
  public int bidInfo(HostMessenger out,Element rootElement,ID agentID)
  {
    if (agentCannotPlay(out,agentID,"bidInfo")) {
      return 0;
    }

    m_requiredParams.parse(rootElement,AgentManagerParams.bidInfoRequiredParameters);

    if (!m_requiredParams.allPresent()) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::bidInfo: missing element");
      }

      sendError(out,"bidInfo","missingElement",agentID);
      return 0;
    }

    // A non-numeric bidID comes back as the sentinel ERROR_CONVERTING_XML_VALUE_TO_INT and is
    // answered valueNAN.
    int id = m_requiredParams.extractValueInt("bidID");
    if (id == AB3DConsts.ERROR_CONVERTING_XML_VALUE_TO_INT) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::bidInfo: error converting to integer");
      }

      sendError(out,"bidInfo","valueNAN",agentID);
      return 0;
    }

    // A record that holds some <agentID> element is returned only to that agent. For example, a
    // record with <agentID>7</agentID> requested by agent 8 is answered bidNotFound. A record with
    // no agentID element passes this test for any caller.
    String bidInfo = m_systemCache.getBid(id);
    // a bid that names another agent is not found for this one
    if (bidInfo == null || (bidInfo.indexOf("<agentID>") != -1
                            && bidInfo.indexOf("<agentID>" + agentID.get() + "</agentID>") == -1)) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::bidInfo: bid not found");
      }

      sendError(out,"bidInfo","bidNotFound",agentID);
      return 0;
    } else {
      send(out,bidInfo,agentID);
      return 0;
    }
  }

  //----------------------------------------------------------------------
  //
  //----------------------------------------------------------------------
  public int getQuote(HostMessenger out,Element rootElement,ID agentID)
  {
    if (agentCannotPlay(out,agentID,"getQuote")) {
      return 0;
    }

    m_requiredParams.parse(rootElement,AgentManagerParams.getQuoteRequiredParameters);

    if (!m_requiredParams.allPresent()) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::getQuote: missing element");
      }

      sendError(out,"getQuote","missingElement",agentID);
      return 0;
    }

    // Both auctionID and bidID must be numeric, although only auctionID is used in the lookups
    // below.
    int auctionID = m_requiredParams.extractValueInt("auctionID");
    if (auctionID == AB3DConsts.ERROR_CONVERTING_XML_VALUE_TO_INT) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::getQuote: error converting to integer");
      }

      sendError(out,"getQuote","valueNAN",agentID);
      return 0;
    }

    int bidID = m_requiredParams.extractValueInt("bidID");
    if (bidID == AB3DConsts.ERROR_CONVERTING_XML_VALUE_TO_INT) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::getQuote: error converting to integer");
      }

      sendError(out,"getQuote","valueNAN",agentID);
      return 0;
    }

    int keyAuctionID = auctionID;
    // Per-agent quotes are keyed by 10001 * agentID + auctionID. For example, agent 3 asking about
    // auction 12 looks up key 30015 as well as the plain key 12.
    int keyAucAgentID = (10001 * agentID.get()) + auctionID;

    String auctionIDQuote = m_systemCache.getQuote(keyAuctionID);
    String aucAgentIDQuote = m_systemCache.getQuote(keyAucAgentID);

    // The auction must exist in the cache even when a quote for it is cached; otherwise the reply
    // is auctionNotFound.
    AuctionInfo auctionInfo = m_systemCache.getAuction(keyAuctionID);

    if (auctionInfo == null) {

      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::getQuote: auction not found: " + keyAuctionID);
      }

      sendError(out,"getQuote","auctionNotFound",agentID);
      return 0;

    } else if (auctionIDQuote == null && aucAgentIDQuote == null) {

      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::getQuote: key not found: " +
                  keyAuctionID + "/" + keyAucAgentID);
      }

      // With neither key cached, the auction exists but has no quote yet, and the reply is
      // noQuoteforAuction.
      sendError(out,"getQuote","noQuoteforAuction",agentID);
      return 0;

    } else if (aucAgentIDQuote == null) {

      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::getQuote: key auctionID+agentID+MAX_AUCTIONS_IN_GAME " +
                  "not found, checking just auctionID (key): " + keyAucAgentID);
      }

      if (auctionIDQuote != null) {
        send(out,auctionIDQuote,agentID);
        return 0;
      } else {
        if (m_log.shouldLog(2)) {
          m_log.log(2,"am","AgentManagerServices::getQuote: no quote for auctionID: " + keyAuctionID);
        }

        sendError(out,"getQuote","auctionNotFound",agentID);
        return 0;
      }

    } else {

      // When both quotes are cached, the agent-specific quote wins over the auction-wide one.
      send(out,aucAgentIDQuote,agentID);
      return 0;

    }
  }

  //----------------------------------------------------------------------
  //
  //----------------------------------------------------------------------
  public int initialLastTransID(HostMessenger out,Element rootElement,ID agentID)
  {
    if (agentCannotPlay(out,agentID,"initialLastTransID")) {
      return 0;
    }

    // Needs no request elements. The cached reply for this agent's ID is sent unchanged.
    String trans = m_systemCache.getInitialTransaction(agentID.get());
    if (trans == null) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::initialLastTransID: transactions not found");
      }

      sendError(out,"initialLastTransID","transNotFound",agentID);
      return 0;
    } else {
      send(out,trans,agentID);
      return 0;
    }
  }

  //----------------------------------------------------------------------
  //
  //----------------------------------------------------------------------
  public int transIDs(HostMessenger out,Element rootElement,ID agentID)
  {
    if (agentCannotPlay(out,agentID,"transIDs")) {
      return 0;
    }

    m_requiredParams.parse(rootElement,AgentManagerParams.transIDsRequiredParameters);

    if (!m_requiredParams.allPresent()) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::transIDs: missing element");
      }

      sendError(out,"transIDs","missingElement",agentID);
      return 0;
    }

    // A non-numeric earliestTransID is answered valueNAN before the cache is consulted.
    int id = m_requiredParams.extractValueInt("earliestTransID");
    if (id == AB3DConsts.ERROR_CONVERTING_XML_VALUE_TO_INT) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::transIDs: error converting to integer");
      }

      sendError(out,"transIDs","valueNAN",agentID);
      return 0;
    }

    // The cache builds the reply from earliestTransID and the caller's ID. A null result is
    // answered transNotFound.
    String trans = m_systemCache.getTransactions(id,agentID.get());
    if (trans == null) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::transIDs: transactions not found");
      }

      sendError(out,"transIDs","transNotFound",agentID);
      return 0;
    } else {
      send(out,trans,agentID);
      return 0;
    }
  }

  //----------------------------------------------------------------------
  //
  //----------------------------------------------------------------------
  public int transInfo(HostMessenger out,Element rootElement,ID agentID)
  {
    if (agentCannotPlay(out,agentID,"transInfo")) {
      return 0;
    }

    m_requiredParams.parse(rootElement,AgentManagerParams.transInfoRequiredParameters);

    if (!m_requiredParams.allPresent()) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::transInfo: missing element");
      }

      sendError(out,"transInfo","missingElement",agentID);
      return 0;
    }

    int id = m_requiredParams.extractValueInt("transID");
    if (id == AB3DConsts.ERROR_CONVERTING_XML_VALUE_TO_INT) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::transInfo: error converting to integer");
      }

      sendError(out,"transInfo","valueNAN",agentID);
      return 0;
    }

    // The transaction is looked up by ID alone. The buyer/seller test below keeps other agents'
    // trades out of the reply.
    String transStr = m_systemCache.getTransaction(id);

    if (transStr == null) {
      if (m_log.shouldLog(1)) {
        m_log.log(1,"am","AgentManagerServices::transInfo: transactions not found");
      }

      sendError(out,"transInfo","transNotFound",agentID);
      return 0;
    } else {
      TACMsg msg = null;

      try {
        msg = new TACMsg("transInfo");
      } catch (IOException e) {
        if (m_log.shouldLog(1)) {
          m_log.log(1,"am","AgentManagerServices::transInfo: error allocating memory");
        }

        sendError(out,"transInfo","internalError",agentID);
        // Returns 1, unlike the other early exits here, after the agent has been sent
        // internalError.
        return 1;
      }

      // Reparses the shared parsers from the cached transaction text, replacing the request's
      // values, so transID must be read before this point. The cached record must also pass
      // isClassOK below.
      m_requiredParams.parse(transStr,AgentManagerParams.transInfoInternalRequiredParameters,"transInfo");
      m_optionalParams.parse(transStr,AgentManagerParams.transInfoInternalOptionalParameters,"transInfo");

      if (!m_requiredParams.allPresent() || !m_requiredParams.isClassOK()) {
        if (m_log.shouldLog(1)) {
          m_log.log(1,"am","AgentManagerServices::transInfo: missing element: " + transStr + "/" +
            m_requiredParams.getMissingElement() + "/" + m_requiredParams.isClassOK());
        }

        sendError(out,"transInfo","missingElement",agentID);
        return 0;
      }

      // Buyer and seller IDs must be numeric so they can be compared with the caller's ID.
      int buyer = m_requiredParams.extractValueInt("buyerID");
      int seller = m_requiredParams.extractValueInt("sellerID");

      if (buyer == AB3DConsts.ERROR_CONVERTING_XML_VALUE_TO_INT ||
          seller == AB3DConsts.ERROR_CONVERTING_XML_VALUE_TO_INT) {
        if (m_log.shouldLog(2)) {
          m_log.log(2,"am","AgentManagerServices::transInfo: error converting to integer");
        }

        sendError(out,"transInfo","valueNAN",agentID);
        return 0;
      }
      
      msg.addToElement("auctionID",m_requiredParams.extractValueStr("auctionID"));
      msg.addToElement("timestamp",m_requiredParams.extractValueStr("timestamp"));
  
      // The caller sees the other side of the trade as tradePartyID: the buyer gets sellerID and
      // the seller gets buyerID.
      if (agentID.get() == buyer) {
        msg.addToElement("tradePartyID",m_requiredParams.extractValueStr("sellerID"));
      } else if (agentID.get() == seller) {
        msg.addToElement("tradePartyID",m_requiredParams.extractValueStr("buyerID"));
      } else {
        if (m_log.shouldLog(1)) {
          m_log.log(1,"am","AgentManagerServices::transInfo: missing element: (agent/buyer/seller): " +
            agentID.get() + "/" + buyer + "/" + seller);
        }

        // An agent on neither side of the trade is answered missingElement, so the trade's details
        // are not sent to it.
        sendError(out,"transInfo","missingElement",agentID);
        return 0;
      }

      msg.addToElement("price",m_requiredParams.extractValueStr("price"));

      if (agentID.get() == buyer) {
        msg.addToElement("quantity",m_requiredParams.extractValueStr("quantity"));
      } else if (agentID.get() == seller) {
        // The seller's quantity gets a leading minus as text. For example, quantity 3 is reported
        // as 3 to the buyer and as -3 to the seller.
        msg.addToElement("quantity","-" + m_requiredParams.extractValueStr("quantity"));
      }

      if (m_optionalParams.extractValueStr("type") != null) {
        msg.addToElement("type",m_optionalParams.extractValueStr("type"));
      }

      // The commandStatus is copied from the cached transaction; this handler does not set one
      // itself.
      msg.addToElement("commandStatus",m_requiredParams.extractValueStr("commandStatus"));

      send(out,TACMsg.toStr(),agentID);
      return 0;
    }
  }

  //----------------------------------------------------------------------
  //
  // <auth><userName></userName><userPW></userPW></auth>
  //
  //----------------------------------------------------------------------
  public int auth(HostMessenger out,Element rootElement,ID agentID)
  {
    TACMsg msg = null;

    try {
      msg = new TACMsg("auth");
    } catch (IOException e) {
      if (m_log.shouldLog(1)) {
        m_log.log(1,"am","AgentManagerServices::auth: error allocating memory");
      }

      sendError(out,"auth","internalError",agentID);
      return 1;
    }

    // Verify that the required elements are present.
    m_requiredParams.parse(rootElement,AgentManagerParams.authRequiredParameters);

    // A missing userName or userPW is answered agentNotAuth, not missingElement.
    if (!m_requiredParams.allPresent()) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::auth: userName or userPW not in xml string");
      }

      sendError(out,"auth","agentNotAuth",agentID);
      return 0;
    }

    // Now try to see if the name and password show up in the user base.
    String name = m_requiredParams.extractValueStr("userName");
    String pw = m_requiredParams.extractValueStr("userPW");

    // Both lookups use the name exactly as given. A known user needs a non-null password and an ID
    // other than UNAUTHED_USER_ID.
    String userPW = m_users.getPassword(name);
    int id = m_users.getUserID(name);

    if (userPW != null && id != AB3DConsts.UNAUTHED_USER_ID) {

      // Does it match?
      if (!pw.equals(userPW)) {
        // A wrong password gets a full auth reply carrying agentNotAuth, while an unknown user
        // gets the shorter sendError form below. In both cases agentID keeps its previous value.
        msg.addToElement("commandStatus",AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"agentNotAuth"));
        send(out,TACMsg.toStr(),agentID);

        if (m_log.shouldLog(2)) {
          m_log.log(2,"am","AgentManagerServices::auth: user not authed, wrong password: '" + name + "'");
        }

        return 0;
      }

      msg.addToElement("userID",id);
      msg.addToElement("commandStatus",AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"noError"));

      send(out,TACMsg.toStr(),agentID);

      // The success reply is sent before the ID changes. From here on, every request that passes
      // this ID object is checked as the authenticated user.
      agentID.set(id);

      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::auth: agent authed (name/id): " + name + "/" + agentID.get());
      }

      return 0;
    } else {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::auth: userName or userPW not found in user object");
      }
    }

    // Reached only when the user lookup failed: the name is unknown, or its ID is
    // UNAUTHED_USER_ID.
    sendError(out,"auth","agentNotAuth",agentID);
    return 0;
  }

  //----------------------------------------------------------------------
  //
  //----------------------------------------------------------------------
  public int quit(HostMessenger out,ID agentID)
  {
    // You really should be logged in.
    if (agentID.get() == AB3DConsts.UNAUTHED_USER_ID) {
      if (m_log.shouldLog(1)) {
        m_log.log(1,"am","AgentManagerServices::quit: agent not authed");
      }

      sendError(out,"quit","agentNotAuth",agentID);
      return 0;
    }

    // Only a noError reply is sent. agentID keeps its value, so the agent stays authenticated for
    // any later message that uses the same ID object.
    TACMsg msg = null;

    try {
      msg = new TACMsg("quit");
    } catch (IOException e) {
      if (m_log.shouldLog(1)) {
        m_log.log(1,"am","AgentManagerServices::quit: error allocating memory");
      }

      sendError(out,"quit","internalError",agentID);
      return 0;
    }

    msg.addToElement("commandStatus",AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"noError"));
    send(out,TACMsg.toStr(),agentID);

    if (m_log.shouldLog(2)) {
      m_log.log(2,"am","AgentManagerServices::quit: agent quit: " + agentID.get());
    }

    return 0;
  }

  //----------------------------------------------------------------------
  //
  // <serverTime></serverTime>
  //
  //----------------------------------------------------------------------
  public int serverTime(HostMessenger out,ID agentID)
  {
    TACMsg msg = null;

    try {
      msg = new TACMsg("serverTime");
    } catch (IOException e) {
      if (m_log.shouldLog(1)) {
        m_log.log(1,"am","AgentManagerServices::serverTime: error allocating memory");
      }

      sendError(out,"serverTime","internalError",agentID);
      return 1;
    }

    // The reply's time is the current TimeStamp value, the same clock that getEvents and
    // addCommitInfo read.
    long now = new TimeStamp().longValue();

    msg.addToElement("time",String.valueOf(now));
    msg.addToElement("commandStatus",AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"noError"));

    send(out,TACMsg.toStr(),agentID);
    return 0;
  }

  //----------------------------------------------------------------------
  //
  // <submitBid><type>ORDER,ORDER_OFFER,FLEX</type><bidString></bidString><auctionID></auctionID></submitBid>
  //
  //----------------------------------------------------------------------
  public int submitBid(HostMessenger out,Element rootElement,ID agentID,String xmlMsg)
  {
    if (agentCannotPlay(out,agentID,"submitBid")) {
      return 0;
    }

    // Holds the reply body. It is sent wrapped in submitBid and also cached wrapped in bidInfo
    // under msgID.
    StringBuffer msg = new StringBuffer();

    m_requiredParams.parse(rootElement,AgentManagerParams.submitBidRequiredParameters);

    if (!m_requiredParams.allPresent()) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::submitBid: missing element");
      }

      sendError(out,"submitBid","missingElement",agentID);
      return 0;
    }

    int auctionID = m_requiredParams.extractValueInt("auctionID");
    if (auctionID == AB3DConsts.ERROR_CONVERTING_XML_VALUE_TO_INT) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::submitBid: error converting to integer");
      }

      sendError(out,"submitBid","valueNAN",agentID);
      return 0;
    }

    // The bid string is escaped with ScheduleGame.escapeXml before it is echoed back as bidHash in
    // the reply.
    String bidString = ScheduleGame.escapeXml(m_requiredParams.extractValueStr("bidString"));

    // The ID is taken before forwarding, so a number is used up even when the auction turns out to
    // be missing or closed.
    int msgID = m_msgSequence.increment();

    // Add a sequence number to the xml msg.  Remove the '</submitBid>' text at the end
    // and replace it with the agentID, messageID, and the end tag.
    String endOpcode = "</submitBid>";
    // The raw text must end exactly with </submitBid>. Its 12 characters are cut from the end, and
    // the new elements go before the re-added tag. For example,
    // ...<auctionID>4</auctionID></submitBid> becomes
    // ...<auctionID>4</auctionID><agentID>9</agentID><messageID>31</messageID></submitBid>.
    int pos = xmlMsg.length() - endOpcode.length();

    String subXMLMsg = xmlMsg.substring(0,pos);

    StringBuffer buf = new StringBuffer(subXMLMsg);
    buf.append("<agentID>");
    buf.append(agentID.get());
    buf.append("</agentID>");
    buf.append("<messageID>");
    buf.append(msgID);
    buf.append("</messageID>");
    buf.append(endOpcode);

    String newXMLMsg = buf.toString();

    String type = null;
    String temp = null;

    // type is optional. When present, it is escaped and echoed in every reply branch.
    if ((temp = rootElement.getChildTextTrim("type")) != null) {
      type = ScheduleGame.escapeXml(temp);
    }

    if (m_log.shouldLog(2)) {
      m_log.log(2,"am","AgentManagerServices::submitBid: sending xml msg: '" + newXMLMsg + "'");
    }

    // What is forwarded is the agent's original markup plus the two added elements, not a
    // serialization of the parsed tree.
    int rc = sendToAuction(Integer.valueOf(auctionID),newXMLMsg);

    // -1 means the cache has no auction with this ID.
    if (rc == -1) {
      if (type != null) {
        msg.append("<type>");
        msg.append(type);
        msg.append("</type>");
      }

      msg.append("<commandStatus>");
      msg.append(AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"auctionNotFound"));
      msg.append("</commandStatus>");

    } else if (rc == 1) {
      // The auction accepted the message. The reply gives msgID as bidID, the escaped bid string
      // as bidHash, RR_NOT_REJECTED, and a bidUnprocessed code next to noError.
      msg.append("<bidID>");
      msg.append(msgID);
      msg.append("</bidID>");

      msg.append("<bidHash>");
      msg.append(bidString);
      msg.append("</bidHash>");

      if (type != null) {
        msg.append("<type>");
        msg.append(type);
        msg.append("</type>");
      }

      msg.append("<rejectReason>");
      msg.append(TACProtocol.RR_NOT_REJECTED);
      msg.append("</rejectReason>");

      msg.append("<bidUnprocessed>");
      msg.append(AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"bidUnprocessed"));
      msg.append("</bidUnprocessed>");

      msg.append("<commandStatus>");
      msg.append(AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"noError"));
      msg.append("</commandStatus>");

    } else if (rc == 2) {
      // Status 2 means the auction exists but did not take the message.
      if (type != null) {
        msg.append("<type>");
        msg.append(type);
        msg.append("</type>");
      }

      msg.append("<bidUnprocessed>");
      msg.append(AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"bidUnprocessed"));
      msg.append("</bidUnprocessed>");

      msg.append("<commandStatus>");
      msg.append(AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"auctionClosed"));
      msg.append("</commandStatus>");

    } else if (rc == 0) {
      // 0 means writing to the auction failed.
      if (type != null) {
        msg.append("<type>");
        msg.append(type);
        msg.append("</type>");
      }

      msg.append("<bidUnprocessed>");
      msg.append(AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"bidUnprocessed"));
      msg.append("</bidUnprocessed>");

      msg.append("<commandStatus>");
      msg.append(AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"internalError"));
      msg.append("</commandStatus>");
    }

    // The record is cached for every outcome. A status other than -1, 0, 1 or 2 leaves msg empty,
    // so an empty bidInfo is stored and an empty submitBid is sent.
    m_systemCache.addBidAtomic(msgID,"<bidInfo>" + msg.toString() + "</bidInfo>");

    send(out,"<submitBid>" +
      msg.toString() + "</submitBid>",agentID);

    return 0;
  }

  //----------------------------------------------------------------------
  //
  // <replaceBid><bidID></bidID><auctionID></auctionID><type>FLEX</type><bidHash></bidHash>
  //
  //----------------------------------------------------------------------
  public int replaceBid(HostMessenger out,Element rootElement,ID agentID,String xmlMsg)
  {
    if (agentCannotPlay(out,agentID,"replaceBid")) {
      return 0;
    }

    TACMsg msg = null;

    try {
      msg = new TACMsg("replaceBid");
    } catch (IOException e) {
      if (m_log.shouldLog(1)) {
        m_log.log(1,"am","AgentManagerServices::replaceBid: error allocating memory");
      }

      sendError(out,"replaceBid","internalError",agentID);
      return 1;
    }

    m_requiredParams.parse(rootElement,AgentManagerParams.replaceBidRequiredParameters);

    if (!m_requiredParams.allPresent()) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::replaceBid: missing element");
      }

      sendError(out,"replaceBid","missingElement",agentID);
      return 0;
    }

    int auctionID = m_requiredParams.extractValueInt("auctionID");
    if (auctionID == AB3DConsts.ERROR_CONVERTING_XML_VALUE_TO_INT) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::replaceBid: error converting to integer");
      }

      sendError(out,"replaceBid","valueNAN",agentID);
      return 0;
    }

    int bidID = m_requiredParams.extractValueInt("bidID");
    if (bidID == AB3DConsts.ERROR_CONVERTING_XML_VALUE_TO_INT) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::replaceBid: error converting to integer");
      }

      sendError(out,"replaceBid","valueNAN",agentID);
      return 0;
    }

    // An empty bidString or bidHash is refused with missingValue, since allPresent only confirmed
    // that the elements exist.
    String bidString = m_requiredParams.extractValueStr("bidString");
    if (bidString.equals("")) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::replaceBid: missing bid string");
      }

      sendError(out,"replaceBid","missingValue",agentID);
      return 0;
    }

    String bidHash = m_requiredParams.extractValueStr("bidHash");
    if (bidHash.equals("")) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::replaceBid: missing bid hash");
      }

      sendError(out,"replaceBid","missingValue",agentID);
      return 0;
    }

    String type = null;
    String temp = null;

    // Unlike submitBid, type and bidString are echoed here without escaping.
    if ((temp = rootElement.getChildTextTrim("type")) != null) {
      type = temp;
    }

    // A new msgID is taken and returned as bidID, so the reply names a fresh ID, not the bidID
    // from the request.
    int msgID = m_msgSequence.increment();

    // Add a sequence number to the xml msg.
    String endOpcode = "</replaceBid>";
    // This is the same splice as in submitBid. The raw message must end exactly with
    // </replaceBid>, which is 13 characters.
    int pos = xmlMsg.length() - endOpcode.length();

    String subXMLMsg = xmlMsg.substring(0,pos);

    StringBuffer buf = new StringBuffer(subXMLMsg);
    buf.append("<agentID>");
    buf.append(agentID.get());
    buf.append("</agentID>");

    buf.append("<messageID>");
    buf.append(msgID);
    buf.append("</messageID>");

    buf.append(endOpcode);

    String newXMLMsg = buf.toString();

    if (m_log.shouldLog(2)) {
      m_log.log(2,"am","AgentManagerServices::replaceBid: sending xml msg: '" + newXMLMsg + "'");
    }

    // Only the reply is built from the result; nothing is written to the bid cache here.
    int rc = sendToAuction(Integer.valueOf(auctionID),newXMLMsg);

    if (rc == -1) {
      msg.addToElement("commandStatus",AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"auctionNotFound"));

    } else if (rc == 1) {
      // On acceptance, the reply carries the new msgID and the unescaped bid string as bidHash.
      msg.addToElement("bidID",msgID);
      msg.addToElement("bidHash",bidString);

      if (type != null) {
        msg.addToElement("type",type);
      }

      msg.addToElement("rejectReason",TACProtocol.RR_NOT_REJECTED);
      msg.addToElement("commandStatus",AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"noError"));

    } else if (rc == 2) {
      msg.addToElement("commandStatus",AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"auctionClosed"));

    } else if (rc == 0) {
      msg.addToElement("commandStatus",AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"internalError"));
    }

    send(out,TACMsg.toStr(),agentID);
    return 0;
  }

  //----------------------------------------------------------------------
  //
  // <withdrawBid><auctionID></auctionID><bidID></bidID></withdrawBid>
  //
  // Withdraw a bid by sending the auction a bid of no offers, as Agent.withdrawBid does.
  //
  //----------------------------------------------------------------------
  public int withdrawBid(HostMessenger out,Element rootElement,ID agentID,String xmlMsg)
  {
    if (agentCannotPlay(out,agentID,"withdrawBid")) {
      return 0;
    }

    TACMsg msg = null;

    try {
      msg = new TACMsg("withdrawBid");
    } catch (IOException e) {
      if (m_log.shouldLog(1)) {
        m_log.log(1,"am","AgentManagerServices::withdrawBid: error allocating memory");
      }

      sendError(out,"withdrawBid","internalError",agentID);
      return 1;
    }

    m_requiredParams.parse(rootElement,AgentManagerParams.withdrawBidRequiredParameters);

    if (!m_requiredParams.allPresent()) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::withdrawBid: missing element");
      }

      sendError(out,"withdrawBid","missingElement",agentID);
      return 0;
    }

    // Only auctionID is read from the request. Nothing else from it, including any bidID, is
    // forwarded.
    int auctionID = m_requiredParams.extractValueInt("auctionID");
    if (auctionID == AB3DConsts.ERROR_CONVERTING_XML_VALUE_TO_INT) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::withdrawBid: error converting to integer");
      }

      sendError(out,"withdrawBid","valueNAN",agentID);
      return 0;
    }

    int msgID = m_msgSequence.increment();

    // Add a sequence number to the xml msg.
    String endOpcode = "</submitBid>";
    // The auction receives a submitBid built from scratch, not the agent's text, with expireMode,
    // expireTime and divisible all 0. Here messageID comes before agentID, the reverse of
    // submitBid's splice.
    String subXMLMsg = "<submitBid><auctionID>" + auctionID + "</auctionID><bidString>((0 0.0))</bidString>"
      + "<expireMode>0</expireMode><expireTime>0</expireTime><divisible>0</divisible>";

    StringBuffer buf = new StringBuffer(subXMLMsg);
    buf.append("<messageID>");
    buf.append(msgID);
    buf.append("</messageID>");
    buf.append("<agentID>");
    buf.append(agentID.get());
    buf.append("</agentID>");
    buf.append(endOpcode);

    String newXMLMsg = buf.toString();

    if (m_log.shouldLog(2)) {
      m_log.log(2,"am","AgentManagerServices::withdrawBid: sending xml msg: '" + newXMLMsg + "'");
    }

    int rc = sendToAuction(Integer.valueOf(auctionID),newXMLMsg);

    // Uses the same status mapping as replaceBid. An accepted withdrawal reports only noError,
    // with no bid ID.
    if (rc == -1) {
      msg.addToElement("commandStatus",AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"auctionNotFound"));

    } else if (rc == 1) {
      msg.addToElement("commandStatus",AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"noError"));

    } else if (rc == 2) {
      msg.addToElement("commandStatus",AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"auctionClosed"));

    } else if (rc == 0) {
      msg.addToElement("commandStatus",AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"internalError"));
    }

    send(out,TACMsg.toStr(),agentID);
    return 0;
  }

  //----------------------------------------------------------------------
  //
  //----------------------------------------------------------------------
  public int getEvents(HostMessenger out,Element rootElement,ID agentID)
  {
    if (agentCannotPlay(out,agentID,"getEvents")) {
      return 0;
    }

    // The cache chooses the events from the agent ID and this current time, so the result depends
    // on when the request arrives.
    long now = new TimeStamp().longValue();

    String eventList = m_systemCache.getEvents(agentID.get(),now);
    if (eventList == null) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::getEvents: events not found for agentID: " + agentID.get());
      }

      sendError(out,"getEvents","eventHashNotFound",agentID);
      return 0;
    } else {
      // The original string coming in if the list of events is not wrapped up in anything.
      // So, surround the events with the appropriate tags.
      StringBuffer strBuf = new StringBuffer("<getEvents>");
      strBuf.append("<taskPreferences>");
      strBuf.append(eventList);
      strBuf.append("</taskPreferences>");
      strBuf.append("<commandStatus>");
      // The success status is the literal 0, not a COMMAND_STATUS lookup.
      strBuf.append("0");
      strBuf.append("</commandStatus>");
      strBuf.append("</getEvents>");

      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::getEvents: returning events for agent: " + agentID.get());
      }

      send(out,strBuf.toString(),agentID);
      return 0;
    }
  }

  //----------------------------------------------------------------------
  //
  //----------------------------------------------------------------------
  public int recoverBidIDs(HostMessenger out,Element rootElement,ID agentID)
  {
    if (agentCannotPlay(out,agentID,"recoverBidIDs")) {
      return 0;
    }

    // The agent's bid list is sent as the cache returns it. No request elements are needed.
    String bids = m_systemCache.getAgentBids(agentID.get());

    send(out,bids,agentID);
    return 0;
  }

  //----------------------------------------------------------------------
  //----------------------------------------------------------------------
  public int addCommitInfo(HostMessenger out,Element rootElement,ID agentID)
  {
    if (agentCannotPlay(out,agentID,"addCommitInfo")) {
      return 0;
    }

    // timeInGame is now minus the cached game start. For example, a start of 1,000,000 and a now
    // of 1,004,500 give 4500 in TimeStamp units.
    long now = new TimeStamp().longValue();
    long start = m_systemCache.getGameStartTime();

    long timeInGame = now - start;    // Report as time into game; ignore the skew.

    String str = XMLUtils.elementToString(rootElement);

    if (str == null) {
      if (m_log.shouldLog(1)) {
        m_log.log(1,"am","AgentManagerServices::addCommitInfo: Cannot output XML string.");
      }

      // Returns -1 without replying to the agent when serialization yields null.
      return -1;
    }

    // Take the string and remove the "<addCommitInfo>" and "</addCommitInfo>"
    String tagBegin = "<addCommitInfo>";
    String tagEnd = "</addCommitInfo>";
    // Keeps the markup between the first open tag and the first close tag. The serialized root
    // must contain the literal tags <addCommitInfo> and </addCommitInfo>; if the close tag is
    // absent, indexOf gives -1 and substring throws.
    String strCommit = str.substring(str.indexOf(tagBegin) + tagBegin.length(), str.indexOf(tagEnd));

    if (m_log.shouldLog(2)) {
      m_log.log(2,"am","AgentManagerServices::addCommitInfo: agent input " + str +
        ", extracted string: " + strCommit);
    }

    // Each entry is wrapped with the time into the game as an attribute, for example <commitTuple
    // time="4500">...</commitTuple>.
    strCommit = "<commitTuple time=\"" + timeInGame + "\">" + strCommit + "</commitTuple>";
    // Stored under the agent ID as a string, the same key getCommitInfo reads.
    m_systemCache.addCommitInfo("" + agentID.get(),strCommit);

    String strRet = "<addCommitInfo>" +
                    "<commandStatus>" + "0" +
           "</commandStatus>" +
           "</addCommitInfo>";

    if (m_log.shouldLog(2)) {
      m_log.log(2,"am","AgentManagerServices::addCommitInfo: add commited information for agent: " + agentID.get());
    }

    send(out,strRet,agentID);
    return 0;
  }

  //----------------------------------------------------------------------
  //----------------------------------------------------------------------
  public int getCommitInfo(HostMessenger out,Element rootElement,ID agentID)
  {
    if (agentCannotPlay(out,agentID,"getCommitInfo")) {
      return 0;
    }

    // Uses the same string key as addCommitInfo. A null result is reported as eventHashNotFound.
    String eventList = m_systemCache.getCommitInfo("" + agentID.get());
    if (eventList == null) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::getCommitInfo: commits not found for agentID: " + agentID.get());
      }

      sendError(out,"getCommitInfo","eventHashNotFound",agentID);
      return 0;
    } else {
      // The agent's commits, in the record that writeToFile logs for each agent.
      StringBuffer strBuf = new StringBuffer(300);
      strBuf.append("<getCommitInfo>");
      // The stored tuples go inside commitedItems and list, in the order the cache returns them.
      strBuf.append("<commitedItems><list>");
      strBuf.append(eventList);
      strBuf.append("</list></commitedItems>");
      strBuf.append("<commandStatus>");
      strBuf.append("0");
      strBuf.append("</commandStatus>");
      strBuf.append("</getCommitInfo>");

      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::getCommitInfo: returning commits for agent: " + agentID.get());
      }

      send(out,strBuf.toString(),agentID);
      return 0;
    }
  }



  //----------------------------------------------------------------------
  //
  //----------------------------------------------------------------------
  public int getGameCreationParam(HostMessenger out,ID agentID)
  {
    if (agentCannotPlay(out,agentID,"getGameCreationParam")) {
      return 0;
    }

    // The same cached value is sent unchanged to any agent that may play. A null value is reported
    // as internalError.
    String param = m_systemCache.getGameCreationParam();
    if (param == null) {
      if (m_log.shouldLog(2)) {
        m_log.log(2,"am","AgentManagerServices::getGameCreationParam: game creation parameter not found");
      }

      sendError(out,"getGameCreationParam","internalError",agentID);
      return 0;
    } else {
      send(out,param,agentID);
      return 0;
    }
  }

  //----------------------------------------------------------------------
  //----------------------------------------------------------------------
  private String elementToString(Element nd)
  {
    // The writer, print writer and serializer are created on first use and kept in fields for
    // later calls. Output goes into m_sw, and its whole contents are returned.
    if (m_sw == null) {
      m_sw = new StringWriter();
    }

    if (m_pw == null) {
      m_pw = new PrintWriter(m_sw);
    }

    try {
      if (m_serializer == null) {
        m_serializer = new XMLOutputter();
        m_serializer.setNewlines(false);
        m_serializer.setOmitDeclaration(true);
        m_serializer.setOmitEncoding(true);

        // Indicates whether or not whitespace should be trimmed from the text of a node.
        m_serializer.setTrimAllWhite(true);
      }

      m_serializer.output(nd,m_pw);
    } catch (IOException e) {
      // An IOException prints the stack trace and returns null, the same failure signal that
      // addCommitInfo checks for when it calls XMLUtils.elementToString.
      e.printStackTrace();
      return null;
    }

    return m_sw.toString();
  }
}
