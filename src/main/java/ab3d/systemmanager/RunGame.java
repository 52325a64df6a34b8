package ab3d.systemmanager;

import ab3d.util.AB3DGlobFactory;
import ab3d.util.Log;
import ab3d.util.MySystem;
import ab3d.util.SortedVector;

import java.io.CharArrayReader;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/** RunGame sets up and launches AB3D_TBC games to be run at a specified game start time */
class RunGame extends Thread {

  // objects
  /** log object passed to this class */
  private static Log m_log;
  /** the sorted list in which scheduled game messages are stored */
  private static SortedVector m_sv;
  /** proxy objects which concentrate all supervisors */
  private static AuctionSupervisorProxy m_auctionSupervisorProxy;
  /** the root directory of the game dir */
  private static String m_gameDir;
  /** the game log that the system cache writes, ab3d.log */
  private static AB3DLog m_ab3dLog = null;
  /** the folder in PAST_GAMES_DIR that saveGameData saved the last game in */
  private String m_pastGameDir;

  // functions
  public RunGame(SortedVector sv, int port, Log l, AuctionSupervisorProxy asp, String gd)
      throws IOException {
    // These fields are static, so constructing another RunGame replaces the list, log, proxy and
    // game directory for every instance.
    m_sv = sv;
    m_log = l;
    m_auctionSupervisorProxy = asp;
    m_gameDir = gd;
  }

  // thread runs this code
  public void run() {

    long now, eventTime;

    // check games at an interval
    m_log.log(2, "sm", "RunGame::run: waiting for new games");
    // Polls forever every 500 ms; an interrupt only cuts one sleep short and does not stop the
    // thread.
    for (;;) {

      try {
        Thread.sleep(500);
      }
      catch (InterruptedException e) {}

      // check list to see if items to run
      if (m_sv.size() > 0) {
        Date dt = new Date();
        now = dt.getTime();
        // Only the head is checked, and at most one event runs per wake-up. runGame runs on this
        // thread, so later due events wait until it returns and then at least one more sleep.
        eventTime = m_sv.peekHeadPriority();
        if (eventTime <= now) {
          String event =  m_sv.getAndRemoveHead();
          // An empty event is still handed to runGame.
          if (event.equals("")) {
            m_log.log(2, "sm", "RunGame::run: removed empty event (list size): " + m_sv.size() );
          }
          m_log.log(2, "sm", "RunGame::run: removed event (time,event,list ssize): " + eventTime + ", " + event + ", " + m_sv.size());
          m_log.log(3, "sm", "RunGame:;run: running " + event);
          runGame(event);
        }
      }

    }

  } // end method

  ///////////////////////////////////////////////////////////////////////////////
  /** this method starts games that are indicated in the priority queue at this time */
  private void runGame(String xmlMsg) {

    String opcode, gameFile, st, id;
    long startTime;
    Element rootElement;
    Document doc;

    m_log.log(2, "sm", "RunGame::runGame: running game");
    int gameID = 0;
    gameFile = "";

    // creating SAXBuilder to generate XML Document's root element
    rootElement=null;
    // A message that does not parse returns without saving the system manager log.
    try {
      SAXBuilder builder = new SAXBuilder();
      doc = builder.build(new CharArrayReader(xmlMsg.toCharArray()));
      rootElement = doc.getRootElement();
    }
    catch (Exception e) {
      m_log.log(1, "sm", "RunGame::runGame: error processing xml: " + xmlMsg + e);
      return;
    }

    // get opcode in message
    opcode = rootElement.getName();
    if (opcode == null) {
      m_log.log(1, "sm", "RunGame::runGame: no opcode in message: " + xmlMsg);
      return;
    }

    // variable indicating status returned from game run - initialized to a err value
    int gameStatus = -99;

    // check opcode
    // process and run the game
    if (opcode.equals("nextGame")) {

  // get opcode in the xml message
  m_log.log(2, "sm", "RunGame::runGame: processing opcode: '" + opcode + "'");


  // get game file name
  gameFile = rootElement.getChildTextTrim("gameFile");
  // Missing fields, or a startTime or gameID that is not a number, return before the cache, logs
  // or supervisors are touched.
  if (gameFile == null) {
    m_log.log(2, "sm", "RunGame::runGame: no game gameFile specified, game not run" + opcode + "'");
    return;
  }

  // get time at which to start
  st = rootElement.getChildTextTrim("startTime");
  if (st == null) {
    m_log.log(2, "sm", "RunGame::runGame: no game startTime specified, game not run" + opcode + "'");
    return;
  }
  startTime = 0;
  try {
    startTime = Long.parseLong(st.trim());
  }
  catch (NumberFormatException ex) {
    m_log.log(2, "sm", "RunGame::runGame: error converting start time string to long: " + st.trim() + ", " + ex);
    return;
  }

  // get game identification
  id = rootElement.getChildTextTrim("gameID");
  if (id == null) {
    m_log.log(2, "sm", "RunGame::runGame: no game id specified, game not run" + opcode + "'");
    return;
  }
  try {
    gameID = Integer.parseInt(id.trim());
  }
  catch (NumberFormatException ex) {
    m_log.log(2, "sm", "RunGame::runGame: error converting game id string to integer: " + id.trim() + ", " + ex);
    return;
  }

  // check the system cache
  SystemCacheData sc = SystemManager.systemCacheData();
  if (sc == null) {
    m_log.log(1, "sm", "RunGame::runGame: game cache null");
    return;
  }

  // set the entity that will print out the log, once: the cache keeps it for every game
  // The cache is given its log, open log files and the game XML before the game runs.
  if (m_ab3dLog == null) {
    m_ab3dLog = new AB3DLog();
    sc.setCustomLog(m_ab3dLog);
  }

  //get the log file directory - that is where the log file will be wriiten to
  String logFileDirectory = SystemManager.logLocation();
       sc.openLogs(logFileDirectory);

  // add the game xml to the cache info
  sc.appendToGameCreateValue(xmlMsg);

  // connect each supervisor to the proxy connection to observe
  m_log.log(2, "sm", "RunGame::runGame: connect to all supervisors: " + gameFile);
        m_auctionSupervisorProxy.connectToAll();

  // run the game
  m_log.log(2, "sm", "RunGame::runGame: running game: " + gameFile);
  GameCreator gc = new GameCreator( gameID, xmlMsg, m_gameDir , m_log);
  boolean gameRun = false;
  // GameCreator.run returns 0 on success; any other value marks the game as failed and skips
  // scoring.
  int rc = gameStatus = gc.run();

  if( rc != 0 ) {
    m_log.log(2, "sm", "RunGame::runGame: error running game, game not run (gameFile/status): " + gameFile + "/" + gameStatus);
  }
  else {
    m_log.log(2, "sm", "RunGame::runGame: game run without error (gameFile/status): " + gameFile + "/" + gameStatus);
    gameRun = true;
    }

  // store game run data in the system cache to specified folder
  saveGameData(gameID);
  // reset the system cache
  sc.reset();
  m_log.log(2, "sm", "RunGame::runGame: resetting the system cache");

  // run the scorer
  // instantiate the scorer class named in the game configuration
  if (gameRun) {
    m_log.log(2, "sm", "RunGame::runGame: running scorer: " + gameFile);
    // Without a scorer variable this returns before the system manager log is saved at the end.
    String scorerClass = GameCreator.getVar("scorer");
    if( scorerClass == null ) {
      m_log.log(1, "sm", "RunGame::runGame: scorer is not define for game gameFile: " + gameFile);
      return;
    }
    try {
      // Create an instance of scorerClass
      m_log.log(2 , "getting class: " + scorerClass );
      // The named class needs a public no-argument constructor and must implement Scorer;
      // otherwise the exception is caught below.
      Class factory = Class.forName(scorerClass);
      m_log.log(2 , "instantiating class" );
      Scorer scorer = (Scorer)factory.newInstance();
      m_log.log(3 , "instantiated" );

      // set up the parameters for the file names
      String logFilename = m_pastGameDir + "/ab3d.log";

      // With gameID 12, saved in PAST_GAMES_DIR/12, the scorer reads PAST_GAMES_DIR/12/ab3d.log and
      // PAST_GAMES_DIR/12/alloc.xml, and the page goes to PAST_GAMES_DIR/12/12.html. The XSL file
      // is GAME_DATA_DIR plus the xslFile variable.
      String xmlFilename = m_pastGameDir + "/alloc.xml";

      String xslFilename = AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "GAME_DATA_DIR") + "/" + GameCreator.getVar("xslFile");

      String htmlFilename = m_pastGameDir + "/" + gameID + ".html";

      String scorerDir = AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "SCORER_BIN_DIR");

      scorer.setLog(m_log);
      m_log.log(2, "sm", "RunGame::runGame: log file/xml file: " + logFilename + "," + xmlFilename);
      m_log.log(2, "sm", "RunGame::runGame: log/xsl/xml file: " + xmlFilename + "," + xslFilename + "," + htmlFilename);

      // call in order
      scorer.setScorerDir(scorerDir); // parameter for where the scorer resides from configuration
      scorer.generateScore(logFilename, xmlFilename);
      scorer.generateHtmlPage(xmlFilename, xslFilename, htmlFilename);
      m_log.log(2, "sm", "RunGame::runGame: scorer invoked: " + scorerClass);
    }
    catch( ClassNotFoundException e ) {
        e.printStackTrace();
      m_log.log(1, "sm", "RunGame::runGame: specified class not found: " + e);
      // Saved here because this return skips the save at the end of the method.
      saveSystemManLog(gameID);
      return;
    }
    catch( Exception e ) {
      e.printStackTrace();
      m_log.log(1, "sm", "RunGame::runGame: cannot generate specified class: " + e);
      saveSystemManLog(gameID);
      return;
    }
  }
  else {
    m_log.log(2, "sm", "RunGame.runGame: scorer not run: " + gameFile);
  }
    }
    else { // no other opcodes are implemented, return with error
      m_log.log(1, "sm", "RunGame::runGame: opcode is not nextGame, no game to run");

    }
    // Reached after a finished game, with or without scoring, and after an unknown opcode, where
    // gameID is still 0.
    saveSystemManLog( gameID );
  }  // end run game

  ///////////////////////////////////////////////////////////////////////////////
  private String generateDir( int gameID, String fileSeparator, boolean rand ) {
    // The configured path uses '/' and is converted to the platform separator. With PAST_GAMES_DIR
    // "past/games", separator '\' and gameID 7 this gives past\games\7, or past\games\7_<millis>
    // when rand is set.
    String strDir  = AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "PAST_GAMES_DIR");
    strDir = strDir.replace('/', fileSeparator.charAt(0));
    if( rand ) {
      Date d = new Date();
      return strDir + fileSeparator + gameID + "_" + d.getTime();
    } else {
      return strDir + fileSeparator + gameID;
    }
  }

  ///////////////////////////////////////////////////////////////////////////////
  private void saveGameData( int gameID ) {

    // check the system cache
    SystemCacheData sc = SystemManager.systemCacheData();
    if (sc == null) {
      m_log.log(1, "sm", "RunGame::runGame: game cache null, no file written");
      return;
    }

    // get the file separator for use in makingg path names
    Properties props = System.getProperties();
    String fileSeparator = props.getProperty("file.separator");

    // make a directory in the past games directory with game id # as the name
    String gameDir = m_pastGameDir = generateDir( gameID, fileSeparator, false );
    // If the plain game directory cannot be made, a name with the current time appended is tried
    // once; if that fails too, nothing is saved.
    if( !MySystem.createDir(gameDir)) {
      m_log.log(2, "sm", "RunGame::saveGameData: could not creating directory: " + gameDir);

      // attempt to create by adding the current time to the name
      gameDir = m_pastGameDir = generateDir( gameID, fileSeparator, true );
      if( !MySystem.createDir(gameDir) ) {
        m_log.log(2, "sm", "RunGame::saveGameData: error creating directory: " + gameDir);
        return;
      }
    }

    // save the contents of the game log for system cache
    String fName = gameDir + fileSeparator + "sc_game_data.log";
    try {
      // A write failure returns before gameEnded(), closeLogs() and the ab3d.log move.
      sc.writeToFile( fName );
    }
    catch( IOException ex ) {
      m_log.log(1, "sm", "RunGame::saveGameData: error writing file");
      return;
    }

    // rest system cache
    sc.gameEnded();
    sc.closeLogs();

    // copy generated ab3d log file from the logfile directory into the dir
    // to keep associated with rest of game
    String logDir = SystemManager.logLocation();
    logDir = logDir.replace( '/', fileSeparator.charAt(0) );

    File srcLog = new File( logDir + fileSeparator + "ab3d.log" );
    File destLog = new File( gameDir + fileSeparator + "ab3d.log" );
    // renameTo moves the file; a failed move is only logged.
    if( !srcLog.renameTo(destLog) ) {
        m_log.log(1, "sm", "RunGame::saveGameData: error writing " + srcLog.getName() + " to " + destLog.getName() );
    }

    m_log.log(2, "sm", "RunGame::saveGameData: moved file (src/target): " + logDir + fileSeparator + "ab3d.log" + " / " +
             gameDir + fileSeparator + "ab3d.log");
    }

    private void saveSystemManLog( int gameID ) {

      // get the file separator for use in makingg path names
        Properties props = System.getProperties();
        String fileSeparator = props.getProperty("file.separator");
        String logDir = SystemManager.logLocation();

    // saveLog gives the saved log's file name; an empty string is treated as failure.
    String log = m_log.saveLog( gameID );
    if( log.equals("") ) {
      m_log.log(1, "sm", "RunGame::saveGameData: error saving/creating new system manager log");
      return;
    }
    // the directory saveGameData saved this game in, else the plain gameID directory
    String gameDir = m_pastGameDir != null ? m_pastGameDir : generateDir( gameID, fileSeparator, false );
    m_pastGameDir = null;

    File srcSystemLog = new File( logDir + fileSeparator + log );
      File destSystemLog = new File( gameDir + fileSeparator + log );
      if( !srcSystemLog.renameTo(destSystemLog) ) {
          m_log.log(1, "sm", "RunGame::saveGameData: error writing " + srcSystemLog.getName() + " to " + destSystemLog.getName());
      }

    m_log.log(2, "sm", "RunGame::saveGameData: moved file (src/target): " + logDir + fileSeparator + log + " / " +
           gameDir + fileSeparator + log );

  }

}
