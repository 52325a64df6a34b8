package ab3d.systemmanager;

import ab3d.agent.Agent;
import ab3d.util.Exec;
import ab3d.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Loads an id-to-agent table from an XML file, starts agents by id either as in-process threads
 * ("class") or as external commands ("exec"), and stops them all in cleanUp.
 */
public class RunTACAgents {	

    static final int AGENT_KILL_SECS = 15;
    
    // contains id, AgentInfo    
	private HashMap m_agents;
	
	private Log m_log;
	
	// agents that are run are placed in this ArrayList
	private ArrayList m_runAgents;

	// external agents (Exec versions) that are run are placed in this ArrayList
	private ArrayList m_runExternalAgents;
		
	// set at contruction time
	// front-end caller should terminate if false
	private boolean m_classOK;
	
	public RunTACAgents(String fName, Log l) throws IOException {
		m_log = l;
		m_agents = new HashMap();		
		m_runAgents = new ArrayList();
    m_runExternalAgents = new ArrayList();

		m_classOK = true;
		
		// A failed read does not throw; it clears m_classOK, and after that runAgent refuses every
		// id.
		if (! readSystemAgent(fName)) {
			// store flag so front-end caller can terminate
			m_classOK = false;
		}
	}
	
	/**
	 * Expects a root element with a "list" child whose children each hold id, impType, impName,
	 * userName and password. A repeated id replaces the earlier entry. A missing child or
	 * non-numeric id ends with an unchecked exception rather than false.
	 */
	public boolean readSystemAgent(String filename) {
		// parse xml doc read in	
		
		try {	
			SAXBuilder builder = new SAXBuilder();
			Document doc = builder.build(new File(filename));
			
			Element root = doc.getRootElement();
			Element list = root.getChild("list");
			List agentList = list.getChildren();	
			Integer id;
			String impType, impName, userName, password;
			
			Iterator i = agentList.iterator();
			while (i.hasNext()) {			
				Element agent = (Element) i.next();			
				id = new Integer(agent.getChild("id").getTextTrim());			
				impType = agent.getChild("impType").getTextTrim();
				impName = agent.getChild("impName").getTextTrim();
				userName = agent.getChild("userName").getTextTrim();
				password = agent.getChild("password").getTextTrim();
				
				AgentInfo ai = new AgentInfo(impType, impName, userName, password);	
				m_agents.put(id, ai);
 
			}

						
			
		} catch (JDOMException e) {
			m_log.log(2, "gc", "RunAgents::run: JDOMException in readSystemAgent: " + e);
      return false;
		} catch (IOException e) {
      m_log.log(2, "gc", "RunAgents::run: IOException in readSystemAgent: " + e);
      return false;
		}
    return true;
	}
	
	/*
	 * Get agent's (user) name from specified id
	 */ 
	public String getAgentName(int id) {
		AgentInfo ai = (AgentInfo)m_agents.get(new Integer(id));		
		if (ai == null) {
		  return null;
		} else {
		  return ai.getUserName();
		}
	}
	
	/*
	 * Get agent's password from specified id
	 */ 
	public String getAgentPassword(int id) {
		AgentInfo ai = (AgentInfo)m_agents.get(new Integer(id));		
		if (ai == null) {
		  return null;
		} else {
		  return ai.getPassword();
		}
	}
	
	/*
	 * Run internal (class) agent
	 */ 
	private int runClassAgent(String name, String xmlStr) {
		Agent agent;	
		
		try {
			// The class needs a no-argument constructor and must implement Agent; any failure here
			// gives -1.
			Class factory = Class.forName(name);
			agent = (Agent) factory.newInstance();					  
				  		
			// Setup and log are set before the thread starts, so run never sees an unconfigured
			// agent.
			agent.setup(xmlStr);
			agent.setLog(m_log);
						
			(new Thread(agent, name)).start();

			// add to list so we can stop later
			m_runAgents.add(agent);
		
		    m_log.log(2, "gc", "RunTACAgents::runAgent: agent thread started: <" + name + ">" + xmlStr);

    } catch (ClassNotFoundException e) {
      m_log.log(1, "gc", "RunTACAgents::runAgent: specified class not found: " + name);
      return -1;
    } catch (Exception e) {
      m_log.log(1, "gc", "RunTACAgents::runAgent: cannot generate specified class");
      e.printStackTrace();
      return -1;
    }
    return 0;
  }
		
	/*
	 * Run specified agent with specified parameters
	 */ 
	public boolean runAgent(int agentID, String xmlStr) {

		m_log.log(2, "gc", "RunTACAgents::run: starting agent " + agentID);
		
		// if bad class agent load then quit
		if (! m_classOK) {
			return false;			
		}
    	
		// An unknown id, or an impType other than "class" or "exec", starts nothing yet still
		// returns true.
		AgentInfo ai = (AgentInfo)m_agents.get(new Integer(agentID));		
		
		if (ai != null) {
			if (ai.getImpType().equals("class")) {
				m_log.log(2, "gc", "RunTACAgents::runAgent: starting internal (class) system agent (id/parm): " + 
				                           agentID + "/" + xmlStr);
				return (0 == runClassAgent(ai.getImpName(), xmlStr));
			} else {
				if (ai.getImpType().equals("exec")) {
					m_log.log(2, "gc", "RunTACAgents::run: Starting external (exec) system agent (id/parm): " + 
					                           agentID + "/" + xmlStr);
	                  
					// Parameters go to the command through a new temporary file that only this user
					// can read, one per run; for example, id 3 writes <tmp>/3_params<random>.xml.
					String fName = agentID + "_params.xml";
					try {
						fName = Files.createTempFile(agentID + "_params", ".xml").toString();
						FileWriter fw = new FileWriter(fName);
						PrintWriter out = new PrintWriter(fw);
						out.print(xmlStr + "\n");
						out.close();					
					} catch (IOException e) {
						m_log.log(2, "gc", "RunTACAgents::run: error writing to file: " + fName);
						return false;
					}

					// impName is taken as the command, with the parameter file path appended as
					// its last argument.
					String cmd = ai.getImpName() + " " + fName;
					m_log.log(2, "gc", "RunTACAgents::run: running external agent: " + cmd);

					// place on list to later stop by killing process...
					Exec process = new Exec(cmd);
					if (! process.run()) {
						m_log.log(1, "gc", "RunTACAgents::run: error running external agent: " + cmd);
						return false;
					} else {
						// Only processes that started are tracked, so cleanUp never sees failed
						// launches.
						m_runExternalAgents.add(process);
					}
				}			
    }
	}
		return true;
	}
		  
	/**
	 * Stop any running system agents
	 */
	public void cleanUp() {
		Agent agent;
		Exec p;
		
		// Class agents are only told to stop; nothing waits for their threads, and the lists are
		// not cleared.
		for (int i = 0; i < m_runAgents.size(); i++) {
		  agent = (Agent) m_runAgents.get(i);
      agent.stop();
      agent = null;
		}

	    // terminate any external processes that are forked off
		for (int i = 0; i < m_runExternalAgents.size(); i++) {
		  p = (Exec) m_runExternalAgents.get(i);
		  if (p.isRunning()) {
			m_log.log(1, "gc", "RunTACAgents::cleanUp: agent still running, sending kill: " + p.getCommand());

			// only wait some time before making absolute kill
            // NOTE: this means that an agent has X seconds to exit cleanly before
            // being destroyed
			p.kill(AGENT_KILL_SECS);  

      // Still running after the AGENT_KILL_SECS grace period; this is only logged.
      if (p.isRunning()) {
        m_log.log(1, "gc", "RunTACAgents::cleanUp: agent still running: " + p.getCommand());				
      }
    }
  }
}
	
  /*
	 * Print info on all agents
	 */
  public void print() {
	Set p = m_agents.entrySet();
	Iterator i = p.iterator();
	Map.Entry me;
	String keyStr;
	while (i.hasNext()) {
		me = (Map.Entry) i.next();
        // need to get rid of newline in hashmap key
        // to prevent scewing of output
		keyStr = me.getKey().toString().replaceAll("\n", "");
		// Logs the raw key and the key with newlines removed.
		m_log.log(2, "gc", "RunTACAgents:: print: " + me.getKey() + "/" + keyStr);
	}
  }
}
