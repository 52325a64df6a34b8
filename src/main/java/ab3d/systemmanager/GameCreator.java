package ab3d.systemmanager;

import ab3d.util.AB3DGlobFactory;
import ab3d.util.Log;
import ab3d.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * The GameCreator class knows how to set up a game including starting
 * the system agents.
 */
public class GameCreator {
  static final String IMPL_TYPE = "class";
  static final String IMPL_NAME = "ab3d.auction.ScriptedAuction";
  static final String SYSTEM_CACHE_NAME = "systemCache";
  static final String AUCTION_PROXY_NAME = "baseAuctionProxyPort";

  private SAXBuilder builder;
  private HashMap m_auction;// key: Integer for auction ID, msg: aucInfo object
  private String m_gameFile;// the gameFile to use for the game
  private long m_gameStartTime;// game start time (ms)
  private static HashMap m_param;// game parameters
  private int m_gameID;// game ID
  private int[] m_players;// player IDs
  private boolean m_state;// the state of this object
  private Log m_log;// for writing log message
  private RunGame m_runGame;
  private String m_playersStr = "";
  private String m_gameCreationParam;

  /**
   * Write log message using m_log.log method
   * @see Log#log
   */
  public void log(int level, String src, String msg) {
    m_log.log(level, src, msg);
  }

  /**
   * Return value of a game parameter.
   * @param key - The key of the parameter, an unique string.
   * @return The content of the parameter, null if no such parameter.
   */
  public static String getVar(String key) {
    return (String)m_param.get(key);
  }

  /**
   * Constructor, reads the game file, the players and the start time from
   * the given XML string and stores the paths as game parameters.
   * @params gameID - the game ID
   * @params strXml - XML string forcreating a game.
   * @params path - path of the game file
   * @params logger - log to write messages to.
   * @see ab3d.systemmanager.SystemManager#createGame
   * @see ab3d.systemmanager.GameID
   * @see ab3d.util.Log
   * @see ab3d.systemmanager.AuctionGenerator
   */
  public GameCreator(int gameID, String strXml, String path, Log logger) {
    builder = new SAXBuilder();
    m_param = new HashMap();
    m_auction = new HashMap();
    m_log = logger;
    m_state = true;// assume the object is initialized properly
    m_gameID = gameID;
    m_param.put("GAME_ID", String.valueOf(m_gameID));
    try {
      Document doc = builder.build(new StringReader(strXml));
      Element root = doc.getRootElement();
      m_gameFile = root.getChildTextTrim("gameFile");
      if (m_gameFile == null) {
        log(1, "gc", "GameCreator::GameCreator: createGame missing <gameFile/>");
        m_state = false;
        return;
      }
      String players = root.getChildTextTrim("players");
      if (players == null) {
        log(1, "gc", "GameCreator::GameCreator: createGame missing <players/>");
        m_state = false;
        return;
      }
      // convert player IDs to integer
      StringTokenizer st = new StringTokenizer(players, ":");
      int cnt = st.countTokens();// number of tokens
      if (cnt==0) {
        log(1, "gc", "GameCreator::GameCreator: no player specified");
        m_state = false;
        return;
      }
      m_players = new int[cnt];
      for (int i=0; i<cnt; i++) {
        try {
          m_players[i] = Integer.parseInt(st.nextToken());
        } catch(NumberFormatException e) {
          log(1, "gc", "GameCreator::GameCreator: error converting agent ID to integer: "+e);
          m_state = false;
          return;
        }
      }
      m_playersStr = players;
      String startTime = root.getChildTextTrim("startTime");
      if (startTime == null) {
        log(1, "gc", "GameCreator::GameCreator: createGame missing <gameID/>");
        m_state = false;
        return;
      }
      m_gameStartTime = Long.parseLong(startTime);
      String gamePath = path+"/"+m_gameFile;
      if (!isInsideFolder(new File(path+"/"), new File(gamePath))) {
        log(1, "gc", "GameCreator::GameCreator: <gameFile/> is outside the game data path: "+m_gameFile);
        m_state = false;
        return;
      }
      String auctionPath = path+"/shared/";
      m_param.put("GAMEDATA_PATH", path);
      m_param.put("GAME_PATH", gamePath);
      m_param.put("AUCTION_PATH", auctionPath);
      m_param.put("START_TIME", startTime);
    } catch(JDOMException e) {
      log(1, "gc", "GameCreator::GameCreator: JDOM error");
      m_state = false;
      return;
    } catch(IOException e) {
      log(1, "gc", "GameCreator::GameCreator: IO error");
      m_state = false;
      return;
    }
  }

  /**
   * Return true if file lies within the given folder.
   */
  static boolean isInsideFolder(File folder, File file) throws IOException {
    String base = folder.getCanonicalPath();
    if (!base.endsWith(File.separator))
      base += File.separator;
    return file.getCanonicalPath().startsWith(base);
  }

  /**
   * Read parameters for the game to be generated.
   * @param filename - name of the config file for game parameter.
   */
  public void readGameParam(String filename) throws IOException, JDOMException {
    log(3, "gc", "readGameParam: "+filename);
    Document doc = builder.build(new File(filename));
    Element root = doc.getRootElement();// root is gameParams
    List gameParams = root.getChildren();// get gameParam
    StringBuffer strBuf = new StringBuffer(1000);
    for (Iterator paramIt = gameParams.iterator(); paramIt.hasNext();) {
      Element gameParam = (Element)paramIt.next();

      String key = gameParam.getName();
      String val = gameParam.getText();
      m_param.put(key, val);// put the variable
      strBuf.append("<");
      strBuf.append(key);
      strBuf.append(">");
      strBuf.append(val);
      strBuf.append("</");
      strBuf.append(key);
      strBuf.append(">");
    }
    m_gameCreationParam = strBuf.toString();
    m_log.log(3, "game creation string: "+m_gameCreationParam);
  }

  /**
   * Read auctions to use.
   * @param filename - name of the file that lists auctions to use in this game.
   * @exception IOException
   * @exception JDOMException
   */
  public void readUseAuctions(String filename) throws IOException, JDOMException {

    Document doc = builder.build(new File(filename));
    Element root = doc.getRootElement();// root is <useAuctions/>
    List aucList = root.getChild("list").getChildren();// <useAuctions><list><auction>...</auction></list></useAuctions>
    for (Iterator aucIt = aucList.iterator(); aucIt.hasNext();) {
      Element auction = (Element)aucIt.next();
      String strID = auction.getChildTextTrim("id");
      String strIndex = auction.getChildTextTrim("index");
      String template = auction.getChildTextTrim("template");
      String param = auction.getChildTextTrim("param");
      String server = auction.getChildTextTrim("server");
      String buyers = auction.getChildTextTrim("buyers");
      String sellers = auction.getChildTextTrim("sellers");
      String buyerIDs = "";
      String sellerIDs = "";
      String missedTag = "";
      if (strID==null) missedTag+=" <id/>";
      if (strIndex==null) missedTag+=" <index/>";
      if (template==null) missedTag+=" <template/>";
      if (param==null) param="";
      if (server==null) missedTag+=" <server/>";
      if (buyers==null) missedTag+=" <buyers/>";
      if (sellers==null) missedTag+=" <sellers/>";
      // if any tag is missing, abort reading
      if (missedTag!="") {
        log(1, "gc", "GameCreator::readUseAuctions: missed tags in "+filename+":"+missedTag);
        m_state = false;
        return;
      }
      int id = Integer.parseInt(strID);
      int index = Integer.parseInt(strIndex);
      // replace player index with player ID
      try {
        StringTokenizer buyerTokens = new StringTokenizer(buyers, ":");
        int cnt = buyerTokens.countTokens();// number of tokens
        for (int i=0; i<cnt; i++) {
          int pid = Integer.parseInt(buyerTokens.nextToken());
          if (i == cnt-1)// skip ":" for the last one
            buyerIDs += String.valueOf(m_players[pid]);
          else
            buyerIDs += String.valueOf(m_players[pid])+":";
        }
      }
      catch (Exception e) {
        log(1, "gc", "GameCreator::GameCreator: error generating string representation for buyer ID list: "+e);
        throw new IOException("");
      }
      try {
        StringTokenizer sellerTokens = new StringTokenizer(sellers, ":");
        int cnt = sellerTokens.countTokens();// number of tokens
        for (int i=0; i<cnt; i++) {
          int pid = Integer.parseInt(sellerTokens.nextToken());
          if (i == cnt-1)// skip ":" for the last one
            sellerIDs += String.valueOf(m_players[pid]);
          else
            sellerIDs += String.valueOf(m_players[pid])+":";
        }
      }
      catch (Exception e) {
        log(1, "gc", "GameCreator::GameCreator: error generating string representation for seller ID list: "+e);
        throw new IOException("");
      }
      aucInfo ai = new aucInfo(id, index, server, template, param, buyerIDs, sellerIDs);
      m_auction.put(new Integer(id), ai);
    }
  }

  /**
   * Create a game. Will start the system agents.
   * @see AuctionGenerator
   * @see InfoGenerator
   * @returns 0 for success, -1 for game creation error, 1 for sys. error
   */
  public int run() {
    if (m_state == false) {
      log(1, "gc", "GameCreator::run: this GameCreator is not initialized properly, check log file for error.");
      return -1;
    }
    String gamedataPath = (String)m_param.get("GAMEDATA_PATH");
    String filename = (String)m_param.get("GAME_PATH");
    try {
      // read game parameters
      log(2, "gc", "GameCreator::run: read game parameters");
      readGameParam(filename);
      String strTemp = (String)m_param.get("gameLen");
      if (strTemp == null) {
        log(1, "gc", "GameCreator::run: 'gameLen' is missing in the game definition");
        return -1;
      }
      // put game start and end time as params
      m_param.put("GAME_START_TIME", Long.toString(m_gameStartTime));
      m_param.put("GAME_END_TIME", Long.toString(m_gameStartTime+Long.parseLong(strTemp)));

      int seed = m_gameID;// the game ID is used as seed
      m_param.put("SEED", String.valueOf(m_gameID));
      log(2, "gc", "GameCreator::run: generating random seed: "+seed);

      // get agents to run
      String systemAgents = (String)m_param.get("systemAgents");
      if (systemAgents == null) {
        log(1, "gc", "GameCreator::run: missing 'systemAgents'");
        return -1;
      }
      log(3, "gc", "GameCreator::run: systemAgents: "+systemAgents);
      // read file specifying which auctions to use
      String useAuctions = (String)m_param.get("useAuctions");
      if (useAuctions == null) {
        log(1, "gc", "GameCreator::run: missing 'useAuctions'");
        return -1;
      }
      readUseAuctions(gamedataPath+"/"+useAuctions);
      if (m_state == false) return -1;// an auction entry lacks a tag
      SystemCacheData sc = SystemManager.systemCacheData();
      if (sc == null) {
        log(1, "gc", "GameCreator::run: system cache null");
        return -1;
      }
      sc.setGameCreationParam(m_gameCreationParam);

      // start game to be played
      long gameLen = Long.parseLong(strTemp);// game length in ms
      long sleepTime = gameLen; // sleep duration in ms
      sc.setGameInfo(m_gameID, m_gameStartTime, m_gameStartTime+gameLen, m_gameFile);

      // create auctions
      AuctionGenerator ag = new AuctionGenerator(m_param, m_log,
                                                 Integer.parseInt(AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "SYSTEM_CACHE_PORT")),
                                                 Integer.parseInt(AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "BASE_AUCTION_PROXY_PORT")));
      log(2, "gc", "GameCreator::run: generating auctions");
      List keys = new ArrayList(m_auction.keySet());
      Collections.sort(keys);
      for (Iterator it = keys.iterator(); it.hasNext();) {
        Integer key = (Integer) it.next();
        aucInfo ai = (aucInfo)m_auction.get(key);
        int rc = ag.generateAuction(ai.getID(), ai.getIndex(),
                                    IMPL_TYPE, IMPL_NAME, ai.getTemplate(),
                                    ai.getParam(), ai.getServer(),
                                    ai.getSellerIDs(), ai.getBuyerIDs(),
                                    AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "SYSTEM_MANAGER_HOST"),
                                    Integer.parseInt(AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "AGENT_MANAGER_PORT")));
        if (rc == -1) {
          log(1, "gc", "GameCreator::run: error creating auction: ID="+ai.getID()+", cleaning up and exit.");
          CleanUp();
          return -1;
        }
        String host = SystemManager.getAuctionSupervisorHost(ai.getServer());
        int port = SystemManager.getAuctionSupervisorPort(ai.getServer());
        log(2, "gc", "GameCreator::run: adding auction (id/host/port/status): "+
                          ai.getID()+"/"+host+"/"+port+"/"+1);
        sc.addAuction(ai.getID(), host, Integer.parseInt(AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "BASE_AUCTION_PROXY_PORT"))+ai.getID(), 1);
      }
      log(2, "gc", "GameCreator::run: done generating auctions");

      // create generator for generating client prefrences and events
      InfoGenerator ig = new InfoGenerator(m_param, m_log);
      log(2, "gc", "GameCreator::run: generating client preferences");
      // find total number of agents
      strTemp = (String)m_param.get("totalAgents");
      if (strTemp == null) {
        log(1, "gc", "GameCreator::run: 'totalAgents' is missing in the game definition");
        CleanUp();
        return -1;
      }
      int totalAgents = Integer.parseInt(strTemp);
      for (int i=0; i<totalAgents; i++) {
        if (i>=m_players.length) {
          log(1, "gc", "GameCreator::run: ERROR trying to get m_players["+i+"], index out of boundaries, cleaning up and exiting");
          CleanUp();
          return -1;
        }
        String name = SystemManager.getUserName(m_players[i]);
        sc.addAgent(m_players[i], name);
      }
      int cnt = 0;// the client index
      for (int i=0; i<totalAgents; i++) {// skip system agents
        if (m_players[i] > -100) {
          strTemp = ig.generatePref(cnt, m_players[i]);
          if (strTemp == null) {
            log(1, "gc", "GameCreator::run: error creating client pref. for agent "+m_players[i]+", cleaning up and exit.");
            CleanUp();
            return -1;
          }
          else {
            log(2, "gc", "GameCreator::run: adding client pref. for agent "+m_players[i]+":  "+strTemp);
            sc.addClientPref(m_players[i], strTemp);
            XMLOutputter outp = new XMLOutputter();
            if (m_param.containsKey("eventsTemplate")) {
              Element nd = ig.generateEvents(cnt, m_players[i]);
              if (nd == null) {
                log(1, "gc", "GameCreator::run: error creating events for agent "+m_players[i]+", cleaning up and exit.");
                CleanUp();
                return -1;
              }
              log(2, "gc", "GameCreator::run: adding events for agent "+m_players[i]+":  "+outp.outputString(nd));
              sc.addEvents(m_players[i], nd);
            }
            cnt++;
          }
        }
      }

      // add Auction ID information to the system cache
      strTemp = ig.generateAuctionInfo();
      log(2, "gc", "GameCreator::run: adding AuctionID information: "+strTemp);
      sc.addGameAuctionIDs(strTemp);

      // run agents
      String amServer = AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "SYSTEM_MANAGER_HOST");
      int amPort = Integer.parseInt(AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "AGENT_MANAGER_PORT"));
      RunTACAgents agent = new RunTACAgents(gamedataPath+"/"+systemAgents, m_log);
      log(2, "gc", "GameCreator::run: setting game to running");
      sc.setGameRunning(true);
      for (int i=0; i<totalAgents; i++) {
        int id = m_players[i];
        if (id < 0) {
          String xmlStr = "<agentParams>";
          xmlStr += "<host>"+amServer+"</host>";
          xmlStr += "<port>"+amPort+"</port>";
          String s = agent.getAgentName(id);
          log(2, "gc", "GameCreator::run: trying to start agent (name/id): "+s+"/"+id);
          if (s == null) {
            log(1, "gc", "GameCreator::run: no agent name found for id: "+id);
            agent.cleanUp();
            CleanUp();
            sc.setGameRunning(false);
            return -1;
          }
          xmlStr += "<userName>"+s+"</userName>";
          s = agent.getAgentPassword(id);
          if (s == null) {
            log(1, "gc", "GameCreator::run: no agent pw found for id: "+id);
            agent.cleanUp();
            CleanUp();
            sc.setGameRunning(false);
            return -1;
          }
          xmlStr += "<userPW>"+s+"</userPW>"+"</agentParams>";
          log(2, "gc", "GameCreator::run: running agent (id)"+id);

          boolean run = agent.runAgent(id, xmlStr);
          if (run == false) {
            log(1, "gc", "GameCreator::run: error running agent, id: "+id);
            agent.cleanUp();
            CleanUp();
            sc.setGameRunning(false);
            return -1;
          }
          // wait 2 seconds after starting the first agent
          if (i == 0) {
            try {
              Thread.sleep(2000);
            } catch (InterruptedException e) {
              log(2, "gc", "GameCreator::run: interrupted ");
              Thread.currentThread().interrupt();// this thread is interrupted
            }
          }
        }
      }
      // run game for the specified time
      sleepTime = (m_gameStartTime + Long.parseLong((String)m_param.get("gameLen"))) - new Date().getTime();
      log(2, "gc", "GameCreator::run: sleeping "+sleepTime+" millisecond");
      try {
        Thread.sleep(Math.max(sleepTime, 0));// the end may have passed already
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();// this thread is interrupted
      }
      // clean up
      agent.cleanUp();
      log(2, "gc", "GameCreator::run: game over, setting game to not running");
      checkForRunningAuctions();
      sc.writeFinalTransactions();
      sc.setGameRunning(false);
      log(2, "gc", "GameCreator::run: returning 0");
      return 0;
    } catch (IOException e) {
      log(1, "gc", "GameCreator::run: caught IOException: "+e);
      CleanUp();
      return 1;
    } catch(JDOMException e) {
      log(1, "gc", "GameCreator::run: caught JDOMException: "+e);
      CleanUp();
      log(2, "gc", "GameCreator::run: returning 1");
      return 1;
    }
  }

  /**
   * Construct a string for agent parameters.
   */
  String genAgentParam(long stime, String uid, String pwd, String amServer, int amPort) {
    Element root = new Element("agentParam");
    Element node;
    node = new Element("startTime");
    node.setText(String.valueOf(stime));
    root.addContent(node);
    node = new Element("userName");
    node.setText(uid);
    root.addContent(node);
    node = new Element("password");
    node.setText(pwd);
    root.addContent(node);
    node = new Element("amServer");
    node.setText(amServer);
    root.addContent(node);
    node = new Element("amPort");
    node.setText(String.valueOf(amPort));
    root.addContent(node);
    String s = XMLUtils.elementToString(root);
    if (s == null) {
      log(1, "gc", "GameCreator::genAgentParam: Cannot output XML string.");
      return null;
    }
    else
      return s;
  }

  /**
   * Sends a stop message to the auction supervisor of each auction.
   */
  private void checkForRunningAuctions() {
    List keys = new ArrayList(m_auction.keySet());
    String replyStr = "";
    String[] args = new String[10];
    MessageFormat mf = new MessageFormat("<auctionControl><action>stop</action><auctionID>-1</auctionID><auctionImplementation><type>{0}</type><name>{1}</name></auctionImplementation></auctionControl>");
    AuctionSupervisorProxy asp = SystemManager.auctionSupervisorProxy();

    for (Iterator it = keys.iterator(); it.hasNext();) {
      Integer key = (Integer) it.next();
      aucInfo ai = (aucInfo)m_auction.get(key);
      args[0] = IMPL_TYPE;
      args[1] = IMPL_NAME;
      String xmlStr = mf.format(args);
      replyStr = asp.send(ai.getServer(), xmlStr);
      log(2, "gc", "GameCreator::checkForRunningAuctions: sending auction stop message to supervisor: "+ai.getServer()+", "+key);
      // log message if call to Auction Supervisor not successful
      if (replyStr.equals ("")) {
        log(1, "gc", "GameCreator::checkForRunningAuctions: error in call: "+xmlStr);
      }
    }
  }

  /**
   * Clean up everything.
   */
  private void CleanUp() {
    checkForRunningAuctions();// stop running auctions
  }
}
