/*
 * Starts a numbered range of agents of one agent class named at run time, each on its own thread,
 * all logging to one shared Log. main checks the seven arguments, builds the Log from the
 * properties file and hands everything to runAgents. runAgents builds one XML parameter string per
 * agent id and passes it to runClassAgent, which creates the agent by reflection, sets it up and
 * starts it. Started agents are kept in a list so that cleanUp can call stop on each of them.
 */
package ab3d.agent;

import ab3d.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

public class AgentLoader
{
     /**
      * Holds every agent whose thread was started, in start order; cleanUp walks this list.
      */
     private ArrayList m_agents;

     public AgentLoader()
     {
          m_agents = new ArrayList();
     }

     /**
      * Returns 0 once the agent's thread has started and -1 if the class cannot be found or any
      * other step throws.
      */
     private int runClassAgent(  String config, String name, String xmlStr, Log l )
     {
          Agent agent;
          Class factory;

          try
          {
               factory = Class.forName(name);
               // The class needs a public no-argument constructor and must extend Agent, or the
               // cast fails.
               agent = (Agent) factory.newInstance();

               // Runs on the caller's thread: it connects and retries authorization every four
               // seconds until it succeeds, so the loop in runAgents waits on each login in turn.
               agent.setup( xmlStr );
               agent.loadConfig( config );

               // Echo is switched off on the shared Log at every agent start, so the LOG_ECHO
               // value that main applied stops holding once the first agent is loaded.
               l.setEcho( false );


               // Must come after setup(String), because that call sets the agent's log back to
               // null.
               agent.setLog( l );

               new Thread(agent, name).start();

               m_agents.add( agent );
          }

          catch(ClassNotFoundException e)
          {
               return -1;
          }
          catch(Exception e)
          {
               e.printStackTrace();
               return -1;
          }

          return 0;
     }

     public void cleanUp()
     {
          Agent agent;

          for( int i = 0; i < m_agents.size(); i++)
          {
               agent = (Agent) m_agents.get( i );
               agent.stop();
               agent = null;
          }
     }

     /**
      * The range from start to end is inclusive. For example, tag "bot" with ids 1 to 3 gives user
      * names bot1, bot2 and bot3, each with the password "bot". If start is greater than end, no
      * agent is started.
      */
     public void runAgents( String strClass,
                       String strTag,
                       String start,
                       String end,
                       String strHost,
                       String strPort,
                       String strConfig,
                       Log l )
     {
          int startID;
          int endID;

          startID = Integer.parseInt( start );
          endID = Integer.parseInt( end );

          StringBuffer strXML1 = new StringBuffer();
          StringBuffer strXML2 = new StringBuffer();
          StringBuffer strParam  = new StringBuffer();


          strXML1.append( "<agentParams>" );
          strXML1.append( "<host>" );
          strXML1.append( strHost );
          strXML1.append( "</host>" );
          strXML1.append( "<port>" );
          strXML1.append( strPort );
          strXML1.append( "</port>" );

          strXML1.append( "<userName>" );


          strXML2.append( "</userName>" );
          strXML2.append( "<userPW>" );
          strXML2.append( strTag );
          strXML2.append( "</userPW>" );
          strXML2.append( "</agentParams>" );

          for (int i = startID; i <= endID; i++)
          {
               // The buffer is reused, so it is emptied before each agent's XML is assembled.
               strParam.delete(0, strParam.length() );
               strParam.append( strXML1 );
               strParam.append( strTag );
               strParam.append( i );
               strParam.append( strXML2 );

               System.out.println(  strParam.toString() );

               runClassAgent( strConfig, strClass, strParam.toString(), l );
          }

     }


     public static void main( String[] args )
     {
          if (args.length != 7)
          {
               System.out.println("usage: ab3d.agent.AgentLoader <agent class> " +
               "<base tag> <start id> <end id> <host> <port> <config-file>");
               System.exit(0);
          }

          Properties props;
          Log log;
          AgentLoader loader;

          boolean overwriteLog, echoLog;
          String logFile;
          String logDir;
          int logLevel, n;


          try
          {
               props = new Properties();
               try
               {
                    // The same file, args[6], also goes to each agent's loadConfig.
                    props.load( new FileInputStream( args[6] ) );
               }

               catch( IOException e )
               {
                     System.out.println("Agent::loadConfig: error opening/processing config file: " +
                                        args[6] + "/" + e);
                     System.exit(0);
               }

               //Log file
               overwriteLog = false;
               echoLog = false;

               log = null;

               // A value of 1, the default, makes the Log overwrite the file; any other number
               // appends.
               n = Integer.parseInt( props.getProperty( "LOG_OVERWRITE", "1" ) );

               if( n == 1 )
               {
                    overwriteLog = true;
               }
               else
               {
                    overwriteLog = false;
               }


               logFile = props.getProperty("LOG_FILE", "mkidsAgent.log");
               logDir = props.getProperty("LOG_DIR","./");
               logLevel = Integer.parseInt( props.getProperty("LOG_LEVEL", "3") );
               log = new Log( logLevel, logDir, logFile, overwriteLog);

               n = Integer.parseInt( props.getProperty("LOG_ECHO", "1") );

               if( n == 1 )
               {
                    echoLog = true;
               }
               else
               {
                    echoLog = false;
               }

               log.setEcho(echoLog);

               loader = new AgentLoader();
               loader.runAgents( args[0], args[1], args[2], args[3],
                               args[4], args[5], args[6], log);

          }
          catch( IOException e )
          {
               System.out.println("AgentLoader::main: error allocating/setting up log object");
               System.exit(0);
          }
     }
}
