/*
 * Holds the game's task preferences as a map from task id to mkidsTaskPrefTuple, built from a
 * game-parameter XML message or element by reading each child of taskPreferences/list.
 * updateDynamicTasks later merges further lists of the same shape into that map, adding only ids
 * not yet present. The map must first be created by one of the XML constructors, since the
 * Log-only constructor leaves it null.
 */
package ab3d.games.mkids;

import ab3d.util.InvalidXMLException;
import ab3d.util.Log;

import java.io.CharArrayReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Read in the current game parameters.
 * 
 */
public class mkidsGameParams {

	/**
	 * Keyed by Integer task id; it must be filled by readXMLFields before getTask, hasTask,
	 * updateDynamicTasks or getMaxTaskID are called.
	 */
	HashMap taskPrefs;
	Log log;

	public mkidsGameParams(Log logger) {
		setMembersNull();
		log = logger;
	}
	
	public mkidsTaskPrefTuple getTask(int id) { 
		// Gives null for an id that was never read.
		mkidsTaskPrefTuple task = (mkidsTaskPrefTuple)taskPrefs.get(new Integer(id)); 
		return task; 
	}
	
	public boolean hasTask(int id) {
		return taskPrefs.containsKey(new Integer(id));
	}

	/**
	 * params constructor params in raw XML format
	 */
	public mkidsGameParams(String msg_string, Log logger) throws InvalidXMLException {
		setMembersNull();
		log = logger;
		try { 
			SAXBuilder builder = new SAXBuilder();
			// do not resolve external entities
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build( new CharArrayReader( msg_string.toCharArray() ) );
			readXMLFields( doc.getRootElement() );
		} catch (Exception e) { 
			e.printStackTrace();
			throw new InvalidXMLException(); 
		}
	}
	
	/**
	 * Constructor params in Element format.
	 * Read params from root_element into local variables.
	 */
	public mkidsGameParams(Element root_element, Log logger) throws InvalidXMLException {
		setMembersNull();
		log = logger;
		try {
			readXMLFields( root_element );
		} catch (Exception e) { 
			e.printStackTrace();
			throw new InvalidXMLException(); 
		}
	}

	/**
	 * Initialize all dynamic data members to null
	 */
	private void setMembersNull() {
		taskPrefs = null;
	}
	
	/**
	 * Initialize member variables from an XML Element object
	 */
	private void readXMLFields(Element root) throws InvalidXMLException {
		Element temp;
		// A fresh map is made even when taskPreferences or list is missing, which leaves zero
		// tasks; a repeated id keeps the later tuple.
		taskPrefs = new HashMap();
		try {
			if ((temp = root.getChild("taskPreferences")) != null) {
				if ((temp = temp.getChild("list")) != null) {
					List xmlTuples = temp.getChildren();
					Iterator i=xmlTuples.iterator();
					while (i.hasNext()) {
						Element t = (Element)i.next();
						mkidsTaskPrefTuple tp = new mkidsTaskPrefTuple(t);
						taskPrefs.put(new Integer(tp.getTaskID()),tp);
					}
				}
			}
		} catch (NumberFormatException e) { throw new InvalidXMLException(); }
	}

	public void updateDynamicTasks(Element root) throws InvalidXMLException {
		Element temp;
		try {
			if ((temp = root.getChild("taskPreferences")) != null) {
				if ((temp = temp.getChild("list")) != null) {
					List xmlTuples = temp.getChildren();
					Iterator i=xmlTuples.iterator();
					while (i.hasNext()) {
						Element t = (Element)i.next();
						mkidsTaskPrefTuple tp = new mkidsTaskPrefTuple(t);
						// Known ids are skipped, so re-sent tasks are neither duplicated nor
						// replaced. A NumberFormatException partway through leaves the tuples read
						// before it already added.
						if (!taskPrefs.containsKey(new Integer(tp.getTaskID()))) {
							// we found a new dynamic task
							if (log.shouldLog(2)) {
								log.log(2, "mkidsGameParams::updateDynamicTasks: dynamic task arrived: (id/value/deadline/r1/r2/r3/r4/task_dep): " +
									tp.getTaskID() + "/" +
									tp.getValue() + "/" +
									tp.getDeadline() + "/" +
									tp.getRequiredResources(1) + "/" +
									tp.getRequiredResources(2) + "/" +
									tp.getRequiredResources(3) + "/" +
									tp.getRequiredResources(4) + "/" +
									tp.getRequiredTask());
							}
							taskPrefs.put(new Integer(tp.getTaskID()),tp);
						}
					}
				}
			}
		} catch (NumberFormatException e) { throw new InvalidXMLException(); }
	}

	public int getMaxTaskID() {
		// Gives -1 when there are no tasks. Ids need not be contiguous: for ids {1,4} it returns
		// 4, so ids 2 and 3 still need hasTask.
		int max = -1;
		Set key = taskPrefs.keySet();
		Iterator it = key.iterator();
		while (it.hasNext()) {
			Integer id = (Integer)it.next();
			if (max < id) { max = id; }
		}
		return max;
	}
	
}
