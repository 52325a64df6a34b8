/*
 * Runs a listener thread that accepts one client connection at a time and hands each to a packet
 * reader, which calls back consumePacket for every complete message read from that connection.
 * Each message is parsed as XML and dispatched on its root element name: schedule a game, list
 * queued games, create a user, report the running game, register an auction supervisor, or shut
 * down. Handlers reply through m_out, which process(Socket) replaces for each new connection, so
 * replies go to the connection currently being read. Scheduling checks the new game's time span
 * against the running game in the system cache and the games queued in m_sv, and only then adds it
 * to that shared queue.
 */
package ab3d.systemmanager;

import ab3d.comm.HostMessenger;
import ab3d.comm.PacketConsumer;
import ab3d.comm.SocketReadPacketProducer;
import ab3d.util.AB3DConsts;
import ab3d.util.AB3DGlobFactory;
import ab3d.util.GameElement;
import ab3d.util.Log;
import ab3d.util.Sequence;
import ab3d.util.SortedVector;
import ab3d.util.TACMsg;
import ab3d.util.TimeStamp;

import java.io.CharArrayReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Listens on a port and handles game scheduling, user and auction supervisor requests.
 */
public class ScheduleGame extends  Thread implements Runnable, PacketConsumer {
	/**
	 * Port that run binds its server socket to.
	 */
	private int m_port;
	/**
	 * Shared game queue: createGame adds GameElements to it, gameList formats it, and
	 * getStartEndTime reads the start and end times of its games.
	 */
	private SortedVector m_sv;
  /**
   * Reader for the connection being served, replaced on each accepted connection; shutdown halts
   * it.
   */
  private SocketReadPacketProducer m_reader;
	/**
	 * Messenger for the connection being served; null until the first connection, and send ignores
	 * a null messenger.
	 */
	private	HostMessenger m_out=null;
  private Log          m_log;
	private Sequence      m_msgSequence;
	/**
	 * System cache holding the running game and its agents; the first constructor leaves it null,
	 * and getStartEndTime and runningGame fetch it from SystemManager on first use.
	 */
	private SystemCacheData m_sc=null;

	// next game ID
	private int m_nextGameID=-1000;

  private	AB3DUsers m_users=null;

  private AuctionSupervisorProxy m_auctionSupervisorProxy;

  /**
   * Allocates game IDs from the file named in the constructor.
   */
  private GameID m_gameID=null;
  /**
   * Folder that every createGame game file must resolve inside.
   */
  private String m_gameDir;

	/**
	 * Read only at the top of the accept loop, so setting it while a message is handled takes
	 * effect before the next accept.
	 */
	private boolean m_exitThread=false;

  /**
   * Takes the game data folder directly and leaves the system cache to be fetched lazily; the
   * IOException comes from opening the game ID file.
   */
  public ScheduleGame(SortedVector sv, 
		                  int port, 
		                  Log l, 
		                  Sequence sequence,
		                  AB3DUsers users, 
		                  AuctionSupervisorProxy asp,
		                  String gameIDFile, 
		                  String gd ) throws IOException {
		m_sv=sv;
		m_port=port;
		m_log=l;
		m_msgSequence=sequence;
		m_users=users;
		m_auctionSupervisorProxy=asp;
	  m_gameID = new GameID(gameIDFile);
		m_gameDir=gd;
	}
	
	/**
	 * Takes the system cache directly and reads the game data folder from the GAME_DATA_DIR config
	 * entry.
	 */
	public ScheduleGame(SortedVector sv, 
											int port, 
											Log l, 
											Sequence sequence,
											SystemCacheData sc,
											AB3DUsers users, 
											AuctionSupervisorProxy asp,
											String gameIDFile ) throws IOException {
		m_sv=sv;
		m_port=port;
		m_log=l;
		m_msgSequence=sequence;
		m_auctionSupervisorProxy=asp;
	  m_gameID = new GameID(gameIDFile);
		m_sc=sc;
		m_users=users;
		m_gameDir=AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "GAME_DATA_DIR");
	}
	
	// wait on socket input until told to exit
	public void run() {
		try {
			// The socket is opened once; any IOException from binding or accepting is logged and
			// ends the thread, with no retry.
			ServerSocket ss=new ServerSocket(m_port);
			while (true) {
				if (m_exitThread) {
					m_log.log(2, "sg", "ScheduleGame::run: closing socket on port, exiting: " + m_port);
					ss.close();
					break;
				}

				m_log.log(2, "sg", "ScheduleGame::run: listening on port: " + m_port);
				// Blocks for the next client; connections are served one after another, so a
				// second client waits until the current one's reader finishes.
				Socket s=ss.accept();
				// Returns only after the reader has consumed the whole connection, so the socket
				// is closed after every message on it has been handled.
				process(s);
				s.close();
			}
		}
		catch (IOException e) {
			m_log.log(1,"sg", "ScheduleGame::run: problem processing request (port) " + m_port + "/" + e);
		}

		return;
	}
	
	/**
	 * Delivery failures are logged rather than thrown, so a handler runs to the end even when the
	 * client has gone away.
	 */
	private void send(HostMessenger out, String xmlMsg) {
		if (out==null) return;
		
		try {
			out.send(xmlMsg);
		}
		catch (java.io.IOException e) {
			m_log.log(1,"sg", "ScheduleGame::send: error sending message to agent: (id/xml): " + xmlMsg );
		}
	}

	private void process(Socket s) throws IOException {
		try {
			// m_out must be set before the reader runs, because the handlers that consumePacket
			// triggers reply through it.
			m_out=new HostMessenger(s);
			m_reader=new SocketReadPacketProducer(this,m_log,s);
			// run is called directly rather than started as a thread, so reading and every handler
			// execute on this listener thread, one packet at a time.
			m_reader.run ();
			
			if (m_reader.hadErrorOnFinish()) m_log.log(1, "sg", "ScheduleGame:process:: errorOnFinish");
		} catch (Exception e) {
			m_log.log(1, "sg", "ScheduleGame::process: error allocing SocketReadPacketProducer" + s + "/" +m_log + "/" +m_reader +"/" +e );
			// On any failure while setting up or reading, the client gets a generic error status.
			send(m_out,"<ab3d><commandStatus>-9999</commandStatus></ab3d>");
		}

		return;
	}

	// from packet consumer interface
	public void consumePacket(String packet) {
		// Trimming removes framing whitespace before parsing, since whitespace ahead of an XML
		// declaration makes the document invalid.
		packet=packet.trim();
		process(packet);
	}

	/**
	 * Stops the auction supervisors first, then halts the connection reader, then ends the JVM
	 * with status 0.
	 */
	public void shutdown() {
		// shut down the auction supervisors
		m_auctionSupervisorProxy.shutDownAuctionSupervisors();

		m_reader.halt();

		// and now, we have to shutdown
		System.exit(0);
	}

	// Handle completed messages
	public void process(String xmlMsg) {
		// build the message and form the xml interpreter
		Element rootElement=null;
		// The resolver returns empty input for every external entity or DTD, so parsing never
		// reads files or URLs named in a message.
		try {
		  SAXBuilder builder = new SAXBuilder();
		  // do not resolve external entities
		  builder.setEntityResolver(new EntityResolver() {
		    public InputSource resolveEntity(String publicId, String systemId) {
		      return new InputSource(new StringReader(""));
		    }
		  });
		  Document doc = builder.build(new CharArrayReader(xmlMsg.toCharArray()));
			rootElement=doc.getRootElement();
		}
		catch (Exception e) {
			m_log.log(1, "sg", "ScheduleGame::process: error processing xml: " + xmlMsg +e);
			// Messages that are not well-formed XML get status 1 wrapped in an ab3d element.
			send(m_out, "<ab3d><commandStatus>1</commandStatus></ab3d>");
			return;
		}
		
		// and, get the opcode name
		String opcode=rootElement.getName();
		if (opcode==null) {
			m_log.log(1,"sg", "ScheduleGame::process: no opcode in message: " + xmlMsg);
			send(m_out,"<ab3d><commandStatus>1</commandStatus></ab3d>");
			return;
		}
	
		m_log.log(2,"sg", "ScheduleGame::process: processing opcode: '" + opcode + "'");
		// Opcodes are matched case-sensitively against the root element name.
		if (opcode.equals("createGame")) {
			processCreateGame(rootElement);
		}
		else if (opcode.equals("gameList")) {
			processGameList(rootElement);
		}
		else if (opcode.equals("createUser")) {
			createUser(rootElement);
		}
		else if (opcode.equals("runningGame")) {
			runningGame(rootElement);
		}
		else if (opcode.equals("ab3dAuctionSupervisor")) {
		  registerAuctionSupervisor(rootElement);
		}
		// undocumented quick kill, shutdown and then just exit
		else if (opcode.equals("undoc_kill")) {
			shutdown();
			m_log.log(2, "sg", "ScheduleGame::process: hard kill, called shutdown, exiting ScheduleGame by setting m_exitThread ");
			m_exitThread=true;
		}
		else if (opcode.equals("shutdown")) {
			shutdown();
		} 
		else {
			m_log.log(2,"sg", "ScheduleGame::process: unknown msg: " + xmlMsg);
			// An unknown opcode gets a reply wrapped in an element named after that opcode,
			// carrying the configured unknownMsg status.
			send(m_out,"<" + opcode + "><commandStatus>" + AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"unknownMsg") + "</commandStatus></" + opcode + ">");
		}

		m_log.log(2,"sg", "ScheduleGame::process: done processing opcode: '" + opcode + "'");
	}

	/**
	 * The checks run in order: required elements, game file loads, numeric times, an even-length
	 * queue list, no time conflict, then ID allocation. Each failure replies with its own status
	 * and returns, and the game is queued only after all of them pass.
	 */
	public void processCreateGame(Element rootElement) {
		TACMsg msg=null;
		try {	msg=new TACMsg("createGame");	}
		catch (IOException e) {
			m_log.log(1, "sg", "ScheduleGame::createGame: error allocating msg memory: " +e);
			send(this.m_out,"<createGame><commandStatus>1</commandStatus></createGame>");
			return;
		}

		String gameFile 	 = rootElement.getChildTextTrim("gameFile");
		String players 		 = rootElement.getChildTextTrim("players");
		String startTime 	 = rootElement.getChildTextTrim("startTime");
		// getChildTextTrim gives null for an absent child, so an empty but present element passes
		// this check.
		if ( (gameFile==null)||(players==null)||(startTime==null) ) {
			m_log.log(2,"sg", "ScheduleGame::createGame: gameFile/players/startTime not in xml string: ");
			msg.addToElement("commandStatus", AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"missingElement") );
			send(m_out,TACMsg.toStr());
			return;
		}

		// attempt to read in the system data file, which must lie in the game folder
		String gameDataFile=m_gameDir + "/" + gameFile;
		DataLoader dl=null;
		try {
			// The DataLoader is created only if the path resolves inside m_gameDir; otherwise dl
			// stays null and gets the same gameNotRun reply as a load failure, as does a swallowed
			// IOException.
			if (GameCreator.isInsideFolder(new File(m_gameDir), new File(gameDataFile))) dl=new DataLoader(gameDataFile);
		} catch (IOException e) { }
		if (dl==null || dl.isLoaded()==false) {
			m_log.log(2,"sg", "ScheduleGame::createGame: error loading game data " + gameDataFile );
			msg.addToElement("commandStatus", AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"gameNotRun") );
			send(m_out,TACMsg.toStr());
			return;
		}
		m_log.log(2,"sg", "ScheduleGame::createGame: loaded game data " + gameDataFile );
	
	
		// and read in game length
		String gameLen=dl.getVar("gameLen");

		// and make sure the time of the game does not conflict with running games/games in the queue
		long st=0;
		// The end time is the start plus gameLen from the data file; for example, startTime 1000
		// with gameLen 600 gives st=1000 and et=1600.
		long et=0;
		try {
			// A missing gameLen makes parseLong throw NumberFormatException, so it is reported as
			// valueNAN, the same as a bad start time.
			st=Long.parseLong(startTime.trim());
			et=st + Long.parseLong(gameLen);	
		}
		catch (NumberFormatException e) {
			m_log.log(2,"sg", "ScheduleGame::runGame: error converting start time string to long: " + startTime.trim() + ", " +e );
			msg.addToElement("commandStatus", AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"valueNAN") );
			send(m_out,TACMsg.toStr());
			return;
		}

		// if the time of the new game is within the range of currently queued games, do not schedule the
		// new game
		boolean flagConflict=false;
		ArrayList listTime=getStartEndTime();
		// The list is a flat sequence of start,end pairs, so an odd size means a pair is broken.
		if ( listTime.size()%2==1 ) {
			m_log.log(1,"sg", "ScheduleGame::runGame: game queue is invalid");
			msg.addToElement("internalError", AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"valueNAN") );
			send(m_out,TACMsg.toStr());
			return;
		}

		// process conflict list, obtained from the running game and a list of games in the queue.  List has start and end time
		// of running game and games in the queue
		Iterator it=listTime.iterator();
		// Each pass consumes two entries, which relies on the even size checked above. For
		// example, new 1000–1600 against queued 1200–1800 conflicts because et 1600 lies within
		// 1200–1800, while new 2000–2600 against the same game does not, since 1800 < 2000 and
		// 2600 > 1800.
		while (it.hasNext() ) {
      long listStart=((Long)it.next()).longValue();
      long listEnd=((Long)it.next()).longValue();
				
			// if list end  is within the range of the specified game
		  if ( (listEnd <= et) && (listEnd >= st) ) flagConflict=true;
			
			// and the specified game's end is within the list range
		  if ( (et <= listEnd) && (et >= listStart) ) flagConflict=true;
		}
			
		if (flagConflict) {
			m_log.log(1,"sg", "ScheduleGame::runGame: game time has conflict with scheduled games");
			msg.addToElement("commandStatus", AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"timeConflict") );
			send(m_out,TACMsg.toStr());
			return;
		}

		// read in gameID
		try {
			// nextID is reached only after every check has passed, so rejected requests in this
			// method never take an ID.
			m_nextGameID=m_gameID.nextID();
		}
		catch (IOException e) {
			m_log.log(1,"sg", "ScheduleGame::runGame: error running game, error getting next game ID" );
			msg.addToElement("commandStatus", AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"internalError") );
			send(m_out,TACMsg.toStr());
			return;
		}

		// have everything required for the new game, place it into the send.
		msg.addToElement("gameFile", gameFile);
		// The success reply is sent before the game is added to the queue.
		msg.addToElement("players", players);
		msg.addToElement("startTime", startTime);
		msg.addToElement("gameID", m_nextGameID);
		msg.addToElement("commandStatus", AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"noError"));
		send(m_out,TACMsg.toStr());

		// now schedule the game, add game with the start time
    TimeStamp tsStartTime=new TimeStamp(st);
    // The queue entry stores the parsed start and end as TimeStamps together with the file,
    // players and new ID.
    TimeStamp tsEndTime=new TimeStamp(et);
		m_log.log(2,"sg", "ScheduleGame::runGame: adding game to queue: (gameFile/players/startTime/gameID): " + gameFile +"/"+players+"/"+startTime+"/"+ m_nextGameID );
		m_sv.addElement( new GameElement(gameFile,players,tsStartTime,tsEndTime, m_nextGameID) );
	}
	
	public void processGameList(Element rootElement) {
		TACMsg msg=null;
		try {	msg=new TACMsg("gameList");	}
		catch (IOException e) {
			m_log.log(1, "sg", "ScheduleGame::processGameList: error allocating msg memory");
			send(m_out,"<gameList><commandStatus>1</commandStatus></gameList>");
			return;
		}

		// and, send the game list to the client
		String games=m_sv.formatRaw();
		// Besides the log, the formatted list is also printed to standard output.
		System.out.println("DEBUG: ScheduleGame.processGameList: " + games);

		String reply="<gameList>";
		// The queue's formatRaw text is placed inside games exactly as returned.
		reply = reply + "<games>" + games + "</games>";
		reply = reply + "<commandStatus>" + AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"noError") + "</commandStatus>";
		reply = reply + "</gameList>";

		send(m_out,reply);
		m_log.log(2,"sg", "ScheduleGame::processGameList: game list): " + reply);
	}

	/**
	 * Returns Longs in start,end pairs: the running game's pair first, when there is one, then the
	 * queue's pairs. It ends the process with SCHEDULE_GAME_EXIT_CODE if no system cache can be
	 * obtained.
	 */
	private ArrayList getStartEndTime() {
		ArrayList listRet=new ArrayList();
	 
		// load system cache data
		if (m_sc==null) m_sc=SystemManager.systemCacheData();
		if (m_sc==null) {
			m_log.log(1, "gc", "ScheduleGame::getStartEndTime: system cache null");			
			System.exit(AB3DConsts.SCHEDULE_GAME_EXIT_CODE);
		}

		long st=m_sc.getGameStartTime();
		long et=m_sc.getGameEndTime();

		// add start and end time of the running game
		if ( (st > 0 ) && ( et > 0) ) {
			// A running game is counted only when both times are positive; adding both or neither
			// keeps the list paired.
			listRet.add(new Long(st));
			listRet.add(new Long(et));
		}

		// and now, add data from the queue
		listRet.addAll(m_sv.getStartEndTime());
		// The list is even only if the queue's own contribution is paired.
		return listRet;
	}

	// escapes text placed into an xml element
	static String escapeXml(String s) {
		// & is replaced first so the &lt; and &gt; added afterwards are not escaped again; "a<b&c"
		// becomes "a&lt;b&amp;c".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

  // processes a user create request, framing information such as <ab3dUser>...</ab3dUser> information
  public void createUser(Element rootElement) {
		// Builds an ab3dUser record from name, password and email, adds it to the user set, then
		// appends it to the accounts file; the reply carries the new ID.
		TACMsg msg=null;
		try {	
			msg=new TACMsg("createUser");
				
			// read in name,password,email
			String name   = rootElement.getChildTextTrim("name");
      String password = rootElement.getChildTextTrim("password");
      String email    = rootElement.getChildTextTrim("email");
			// All three fields are required; an empty but present element passes.
			if ( (name==null)||(password==null)||(email==null) ) {
				m_log.log(2,"sg", "ScheduleGame::createUser: name/password/email not in xml string: "); 
				msg.addToElement("commandStatus", AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"missingElement") );
				send(m_out,TACMsg.toStr());
				return;
			}

      // check for user exists in accounts, then add
      if (m_users.userExists(name) ) {
				// Names already in the accounts are rejected before an ID is allocated.
				m_log.log(2,"sg", "ScheduleGame::createUser: user exists in accounts file: " + name );
				msg.addToElement("commandStatus", AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"userNotAdded") );
				send(m_out,TACMsg.toStr());
				return;
			}

      // create xml format for user, add
			int id = m_users.nextID();
			Date date=new Date();
			long now=date.getTime();
      String xmlStr="<ab3dUser>";
			// User-supplied text is escaped so it cannot end or insert elements in the record.
			xmlStr+="<name>"       + escapeXml(name)     + "</name>";
			xmlStr+="<password>"   + escapeXml(password) + "</password>";
			xmlStr+="<email>"      + escapeXml(email)    + "</email>";
			xmlStr+="<id>"         + id         + "</id>";
			xmlStr+="<createTime>" + now        + "</createTime>";
			xmlStr+="</ab3dUser>";
      // addUser may still refuse the record, and in that case nothing is written to the file.
      boolean userAdded=m_users.addUser(xmlStr,false);

      if (userAdded==false) {
				m_log.log(2,"sg", "ScheduleGame::createUser: user not added: " + name );
				msg.addToElement("commandStatus", AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"userNotAdded") );
				send(m_out,TACMsg.toStr());
				return;
			}

			// The record is appended to the file only after the in-memory add has succeeded.
			m_users.appendToFile(xmlStr);
			msg.addToElement("id", id );
			msg.addToElement("commandStatus", AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"noError"));
			send(m_out,TACMsg.toStr());
		}
		catch (IOException e) {
			m_log.log(1, "sg", "ScheduleGame::createUser: error processing request: " +e);
			send(m_out,"<createUser><commandStatus>1</commandStatus></createUser>");
			return;
		}
	}

	/**
	 * Reports the running game, with its players given as the agent-map keys, each followed by a
	 * colon. For example, keys a1 and a2 give "a1:a2:", in HashMap iteration order.
	 */
	public void runningGame(Element rootElement) {
		TACMsg msg=null;
		try {
			if (m_sc==null) m_sc=SystemManager.systemCacheData();
			msg=new TACMsg("runningGame");

			// build the list of agents
			String AgentStr="";
			HashMap agents=m_sc.getAgents();

			Set agentEntries=agents.entrySet();
			Iterator entryIt=agentEntries.iterator();
			while(entryIt.hasNext()) {
				Map.Entry entry=(Map.Entry) entryIt.next();
				// Newlines are removed from each key so the players text stays on one line.
				String keyStr=(entry.getKey()).toString().replaceAll("\n","");
				AgentStr+=keyStr + ":";
			}

			// if a game is running
			if (m_sc.isGameRunning()) {
				// Game details are sent only while a game is running; otherwise the reply carries
				// just the gameNotRunning status.
				msg.addToElement("id", m_sc.getGameID());
				msg.addToElement("startTime", m_sc.getGameStartTime());
				msg.addToElement("endTime", m_sc.getGameEndTime());
				msg.addToElement("type", m_sc.getGameType());
				msg.addToElement("players", AgentStr);
				msg.addToElement("commandStatus", AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"noError"));
				m_log.log(2,"sg", "ScheduleGame::runningGame: game running: " + m_sc.getRunningGameStr() );
			}
			// else, game not running
			else {
				m_log.log(2,"sg", "ScheduleGame::runningGame: game not running");
				msg.addToElement("commandStatus", AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"gameNotRunning"));
			}

			send(m_out, TACMsg.toStr() );
		}
		catch (IOException e) {
			m_log.log(1, "sg", "ScheduleGame::runningGame: error processing request: " +e);
			send(m_out,"<runningGame><commandStatus>1</commandStatus></runningGame>");
			return;
		}
	}

	// registers an auction supervisor host, connecting to it is deferred until the start of a game
  public void registerAuctionSupervisor(Element rootElement) {
		// Registers a supervisor by its name, host and port; connecting to it waits until a game
		// starts.
		TACMsg msg=null;
		try {	msg=new TACMsg("ab3dAuctionSupervisor");	}
		catch (IOException e) {
			m_log.log(1,"sg", "ScheduleGame::registerAuctionSupervisor: error allocating msg memory: " +e);
			send(m_out,"<ab3dAuctionSupervisor><commandStatus>1</commandStatus></ab3dAuctionSupervisor>");
			return;
		}
		
		// read in name,host,port
		String name   = rootElement.getChildTextTrim("name");
		String host   = rootElement.getChildTextTrim("host");
		String portStr= rootElement.getChildTextTrim("port");
		// The port is checked only for presence here, not for being numeric.
		if ( (name==null)||(host==null)||(portStr==null) ) {
			m_log.log(2,"sg", "ScheduleGame::registerAuctionSupervisor: name/host/port not in xml string: "); 
			msg.addToElement("commandStatus", AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"missingElement") );
			send(m_out,TACMsg.toStr());
			return;
		}

		// check for host exists, then add, if it does not already exist in the map
    boolean hostExists=false;
		try {
	    // create xml format for supervisor, add
		  String xmlStr="<ab3dAuctionSupervisor>";
			xmlStr+="<name>" + escapeXml(name) + "</name>";
			xmlStr+="<host>" + escapeXml(host) + "</host>";
			xmlStr+="<port>" + escapeXml(portStr) + "</port>";
			xmlStr+="</ab3dAuctionSupervisor>";

      // The proxy compares the built XML description, so a supervisor whose description matches an
      // existing one is reported as supervisorExists and not added again.
      hostExists=m_auctionSupervisorProxy.hostExists(xmlStr);
      if (hostExists) {
				msg.addToElement("commandStatus", AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"supervisorExists") );
				m_log.log(2,"sg", "ScheduleGame::registerAuctionSupervisor: supervisor already registered, not re-registered: " + xmlStr );
			}
			else {
        m_auctionSupervisorProxy.addHost(xmlStr);
				msg.addToElement("commandStatus", AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"noError"));
				m_log.log(2,"sg", "ScheduleGame::registerAuctionSupervisor: registered supervisor, deferring connect until start of game: " + xmlStr );
			}

			send(m_out,TACMsg.toStr());
		}
		catch (IOException e) {
			// An IOException from the proxy during the check or the add is answered with
			// internalError.
			m_log.log(2,"sg", "ScheduleGame::registerAuctionSupervisor: error adding/checking host: " +e);
			msg.addToElement("commandStatus", AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS,"internalError") );
			send(m_out,TACMsg.toStr());
			return;
		}
	}

}
