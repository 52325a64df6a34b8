/*
 * Starts the system manager process by reading configuration through AB3DGlobFactory and building
 * the log, user table, message sequence and auction supervisor proxy. It then wires the game
 * scheduler, game runner, system cache service and agent manager service together. All state lives
 * in static fields filled by runSystemManager, and the static accessors hand the shared log,
 * users, sequence, proxy and cache data to other classes, so they must be called only after
 * startup has set those fields. Two ThreadedListener objects pass messages arriving on the system
 * cache and agent manager ports to SystemCacheServices and AgentManagerServices. Each startup
 * failure that is caught ends the process with SYSTEM_MANAGER_EXIT_CODE.
 */
package ab3d.systemmanager;

import ab3d.comm.ThreadedListener;
import ab3d.util.AB3DConsts;
import ab3d.util.AB3DGlobFactory;
import ab3d.util.Log;
import ab3d.util.MySystem;
import ab3d.util.Sequence;
import ab3d.util.SortedVector;

import java.io.IOException;
import java.lang.reflect.Method;

/** 
 *  Class SystemManager
 *  the Main class for the  system manager.
 */
public class SystemManager
{
   
    /**
     * log file object
     */
    static Log m_log = null;


    /**
     * user file object
     */
    protected static AB3DUsers m_user = null;

    /**
     * message sequencer
     */
    protected static Sequence m_msgSequence = null;

    /**
     * auction supervisor proxy
     */
    protected static AuctionSupervisorProxy m_auctionSupervisorProxy = null;

    /**
     * system cache listen port
     */
    private static int m_systemCachePort = 0;


    /**
     *  the system cache data object
     */
    static SystemCacheData m_systemCacheData = null;


    //
    // Configuration data
    //

    /*
     * sorted vector shared by the game scheduler, game runner and agent manager
     */
    private static SortedVector m_sv =  null;

    static String m_cacheDataLog = null;

    /*
     *   logging configuration
     */
    private static int m_logLevel = 0;
    private static boolean m_echoLog = false;
    private static String m_logFile = "";
    private static String m_logDir = "";
    private static boolean m_overwriteLog = false;

    //
    // System Manager Methods
    //

    public SystemManager(String cfgFile)
    {
        // Constructing an instance runs the whole startup; the instance itself holds no state.
        runSystemManager(cfgFile);
    }

    public static String getAuctionSupervisorHost(String handle)
    {
        // Until runSystemManager creates the proxy this field is null and the call throws
        // NullPointerException.
        return(m_auctionSupervisorProxy.getHost(handle));
    }

    public static int getAuctionSupervisorPort(String handle)
    {
        return(m_auctionSupervisorProxy.getPort(handle));
    }

    public static Sequence sequence()
    {
        return(m_msgSequence);
    }

    public static String getUserName(int ID)
    {
        return(m_user.getUserName(ID));
    }

    public static SystemCacheData systemCacheData()
    {
        return(m_systemCacheData);
    }

    public static AuctionSupervisorProxy auctionSupervisorProxy()
    {
        return(m_auctionSupervisorProxy);
    }

    public static String logLocation()
    {
        return(m_logDir);
    }

    public static void log(int level, String source, String buf)
    {
        // Callers share the one Log created in runSystemManager; calling this earlier throws
        // NullPointerException.
        m_log.log(level, source, buf);
    }

    public SystemManager()
    {
    }

    /**
     * runSystemManager - main routine
     * @param cfgFile configuration file location
     */
    public static void runSystemManager(String cfgFile)
    {
        // Exits with SYSTEM_MANAGER_EXIT_CODE on any caught startup failure. A non-numeric port or
        // flag raises NumberFormatException, which these IOException handlers do not catch.
        m_systemCachePort = 0;

        try
        {
            // CONFIG must be loaded first, because processConfig and the COMMAND_STATUS_FILE
            // lookup both read from it.
            AB3DGlobFactory.init(AB3DGlobFactory.CONFIG, cfgFile);
            processConfig();

            AB3DGlobFactory.init(AB3DGlobFactory.COMMAND_STATUS, AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "COMMAND_STATUS_FILE"));
            // configValuesOK runs after processConfig because it checks the log file and directory
            // values that processConfig stored.
            configValuesOK();
        }
        catch (IOException e)
        {
            System.out.println("SystemManager::main: error opening/processing config file: " + cfgFile + 
                               "/" + e);
            System.exit(AB3DConsts.SYSTEM_MANAGER_EXIT_CODE);
        }

         int paramVal = 0;


        // create log parameters
        try 
        {
            // Only the value 1 turns overwriting on; any other integer leaves it off. The Log is
            // then built from the level, directory and file read in processConfig.
            paramVal = Integer.parseInt(AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "SYSTEM_MANAGER_LOG_OVERWRITE"));
            if (paramVal == 1) 
                m_overwriteLog = true;
            else
                m_overwriteLog = false;

            m_log = new Log(m_logLevel, m_logDir, m_logFile, m_overwriteLog);
            
            paramVal = Integer.parseInt(AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "SYSTEM_MANAGER_LOG_ECHO"));
            if (paramVal == 1) 
                m_echoLog = true;
            else
                m_echoLog = false;

            // Echo is applied after the Log exists, using the same rule that only 1 turns it on.
            m_log.setEcho(m_echoLog);
        }
        catch (IOException e)
        {
            System.out.println("SystemManager.main: error allocating/setting up log object: " +
                               m_logDir + 
                               m_logFile);
            System.exit(AB3DConsts.SYSTEM_MANAGER_EXIT_CODE);
        }

        m_log.log(2, "sm", "SystemManager::runSystemManager: logging to " + m_logDir + "/" + m_logFile);

        String userFile = AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "USER_FILE");
        String statusFile = AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "COMMAND_STATUS_FILE");


        // allocate objects
        try
            {
                // The user file path is given to AB3DUsers here, but users are loaded only by
                // m_user.init() further down.
                m_user = new AB3DUsers(userFile);
                m_log.log(2, "sm", "SystemManager::runSystemManager: allocated user object");
                
                // The message sequence starts at 0 and is shared by ScheduleGame and
                // AgentManagerServices.
                m_msgSequence = new Sequence(0);
                m_log.log(2, "sm", "SystemManager::runSystemManager: allocated message sequence object");

                AB3DGlobFactory.init(AB3DGlobFactory.COMMAND_STATUS, statusFile);
                m_log.log(2, "sm", "SystemManager::runSystemManager: allocated command status object");

                m_auctionSupervisorProxy = new AuctionSupervisorProxy(m_log);
                m_log.log(2, "sm", "SystemManager::runSystemManager: allocated auction supervisor object");
            }
        catch (IOException e)
            {
                m_log.log(1, "sm", "SystemManager::runSystemManager: allocating process/user/sequence/commandStatus/gameCache object: " + e);
                System.exit(AB3DConsts.SYSTEM_MANAGER_EXIT_CODE);
            }

        //
        // initialize object data
        // 
        int gsPort = 0;
        m_systemCachePort = 0;
        int amPort = 0;

        try
        {
            m_log.log(2, "sm", "SystemManager::runSystemManager: loading AB3D users");
            m_user.init();

            // GAME_SCHEDULER_PORT feeds ScheduleGame, SYSTEM_CACHE_PORT feeds both RunGame and the
            // system cache listener, and AGENT_MANAGER_PORT feeds the agent manager listener.
            gsPort = Integer.parseInt(AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "GAME_SCHEDULER_PORT"));
            m_systemCachePort = Integer.parseInt(AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "SYSTEM_CACHE_PORT"));
            amPort = Integer.parseInt(AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "AGENT_MANAGER_PORT"));
        }
        catch (IOException e)
        {
            m_log.log(1, "sm", "SystemManager::runSystemManager: exiting on error" + e);
            System.exit(AB3DConsts.SYSTEM_MANAGER_EXIT_CODE);
        }

        try
        {
            // One SortedVector is shared by ScheduleGame, RunGame and AgentManagerServices, and
            // one SystemCacheData by SystemCacheServices and AgentManagerServices, so they all
            // work on the same schedule and cache.
            m_sv = new SortedVector(); 
            // The cache data is given the log directory returned by logLocation.
            m_systemCacheData = new SystemCacheData(m_log, logLocation());
        }
        catch (IOException e)
        {
            m_log.log(1, "sm", "SystemManager::runSystemManager: exiting on error" + e);
            System.exit(AB3DConsts.SYSTEM_MANAGER_EXIT_CODE);
        }


        // allocate server objects

        ScheduleGame scheduleGames = null;
        RunGame runGames = null;
        SystemCacheServices scs = null;
        AgentManagerServices ams = null;

        try 
        {
            scheduleGames = new ScheduleGame(m_sv, gsPort, m_log, 
                                             m_msgSequence, m_user, m_auctionSupervisorProxy, 
                                             AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "GAME_ID_FILE"),
                                             AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "GAME_DATA_DIR"));
            
            runGames = new RunGame(m_sv, m_systemCachePort, m_log, 
                                   m_auctionSupervisorProxy,
                                   AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "GAME_DATA_DIR"));
            
            scs = new SystemCacheServices(m_systemCacheData, m_log, logLocation());
            ams = new AgentManagerServices(m_log, m_systemCacheData, m_sv, m_user, m_msgSequence);
        }
        catch (Exception e)
        {
            // Any exception while building the four server objects prints its stack trace and ends
            // the process.
            m_log.log(1, "sm", "ConfigManager::runSystemManager: error allocing objects");
            e.printStackTrace();
            System.exit(AB3DConsts.SYSTEM_MANAGER_EXIT_CODE);
        }

        // set up port listeners

        ThreadedListener amtl = new ThreadedListener();

        // Each listener is configured through setters before start is called for it below.
        amtl.setPort(amPort);
        amtl.setLog(m_log);
        amtl.setConsumer(ams);
        amtl.setTag("AgentManager");

        ThreadedListener sctl = new ThreadedListener();

        sctl.setPort(m_systemCachePort);
        sctl.setLog(m_log);
        sctl.setConsumer(scs);
        sctl.setTag("SystemCache");

        // Both listeners start before the scheduling and running threads.
        sctl.start();
        amtl.start();
        scheduleGames.start();
        runGames.start();
    }

    /**
     *  read in config file values
     */
    private static void processConfig() throws IOException
    {

        // Only reads the values; the Log is built later in runSystemManager, after configValuesOK
        // has checked them.
        m_logFile = AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "SYSTEM_MANAGER_LOG_FILE");
        m_logDir = AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "SYSTEM_MANAGER_LOG_DIR");


        m_logLevel = Integer.parseInt(AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "SYSTEM_MANAGER_LOG_LEVEL"));
        
    }

    /**
     *   make sure file loction info makes sense
     *   @exception IOException IOException if we cannot create log
     */
    private static void configValuesOK() throws IOException
    {
        // The checks run in order, so the first one that fails decides the IOException message;
        // the log directory and PAST_GAMES_DIR must already exist, as nothing here creates them.
        if (m_logFile.equals("") == true) 
            throw(new IOException("SystemManager::configValuesOK: SYSTEM_MANAGER_LOG_FILE is null"));

        if (m_logDir.equals("") == true) 
            throw(new IOException("SystemManager::configValuesOK: SYSTEM_MANAGER_LOG_DIR is null"));

        if (MySystem.exists(m_logDir) == false) 
            throw(new IOException("SystemManager::configValuesOK: SYSTEM_MANAGER_LOG_DIR does not exist"));
        
        if (MySystem.exists(AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "PAST_GAMES_DIR")) == false) 
            throw(new IOException("SystemManager::configValuesOK: PAST_GAMES_DIR does not exist"));
        
    }


    /**
     * Dump the declared methods of a class to stdout.
     * @param className the class to dump 
     */
    public static void dumpClass(String className) {
	try {
	    // Reflection lists only the methods the named class declares itself, not inherited ones;
	    // any Throwable, such as one caused by an unknown class name, is printed to stderr instead
	    // of being thrown.
	    Class c = Class.forName(className);

	    Method m[] = c.getDeclaredMethods();
	    
	    for (int i = 0; i < m.length; i++)
		System.out.println(m[i].toString());
	} 
	catch (Throwable e) 
	{
	    System.err.println(e);
	}
    }

    /**
     * main
     * @param args command line arguments
     */
    public static void main(String[] args)
    {
        // Exactly one argument, the configuration file, is accepted; anything else prints usage
        // and exits with status 1.
        if (args.length != 1)
            {
                System.out.println("Usage: java -jar sysman.jar [config-file]");
                System.exit(1);
            }

        runSystemManager(args[0]);
    }


    /**
     *  runs the system manager with the given configuration file
     */
    public static void SystemManager(String cfgFile)
    {
        // This is a static method that shares the class name, not a constructor; it runs startup
        // without creating an instance.
        runSystemManager(cfgFile);
    }
}
