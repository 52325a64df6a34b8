package ab3d.games.sampleGame;

import ab3d.games.mkids.mkidsTaskPrefTuple;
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
 *  The sampleGameGameParams class receives game parameters as XML
 *  and parses it into a convenient format.
 */
public class sampleGameGameParams
{

  HashMap taskPrefs;   // mkidsTaskPrefTuple list

  Log log;

  /**
   * Constructor -- set all members to null
   */
  public sampleGameGameParams(Log logger)
  {
    // This constructor leaves taskPrefs null; getTask, hasTask, getMaxTaskID and
    // updateDynamicTasks need one of the XML constructors first.
    setMembersNull();
    log = logger;
  }

  public mkidsTaskPrefTuple getTask(int id)
  {
     // Returns null for an unknown ID.
     mkidsTaskPrefTuple task  = (mkidsTaskPrefTuple) taskPrefs.get(new Integer(id));
     return task;
  }

  public boolean hasTask(int id)
  {
      return taskPrefs.containsKey(new Integer(id));
  }

  /**
   * Constructor -- read XML from a String
   */
  public sampleGameGameParams(String msg_string, Log logger) throws InvalidXMLException
  {
    setMembersNull();
    log = logger;
    try
    {
      SAXBuilder builder = new SAXBuilder();
      // do not resolve external entities
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      Document doc = builder.build(new CharArrayReader(msg_string.toCharArray()));
      readXMLFields(doc.getRootElement());
      }
    catch (Exception e)
    {
      // Any failure while parsing or reading is reported as InvalidXMLException.
      e.printStackTrace();
      throw new InvalidXMLException();
    }
  }


  /**
   * Constructor -- read XML from an Element structure
   */
  public sampleGameGameParams(Element root_element, Log logger) throws InvalidXMLException
  {
    setMembersNull();
    log = logger;
    try{
    readXMLFields(root_element);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      throw new InvalidXMLException();
    }
  }

  /**
   * readXMLFields
   *  alloc the class members and read values
   *  from the root xml element.
   */
  private void readXMLFields(Element root) throws InvalidXMLException
  {
    taskPrefs = new HashMap();

    try
    {

    // Read task preferences
    Element temp;
    // A missing taskPreferences or list element leaves the map empty rather than failing.
    if ((temp = root.getChild("taskPreferences")) != null
        && (temp = temp.getChild("list")) != null)
    {
      List xmlTuples = temp.getChildren();
      Iterator i = xmlTuples.iterator();
      while (i.hasNext())
      {
        Element tuple = (Element) i.next();
        mkidsTaskPrefTuple tp = new mkidsTaskPrefTuple(tuple);
        // A repeated task ID replaces the earlier tuple.
        taskPrefs.put(new Integer(tp.getTaskID()),tp);
      }
      }
    }
    catch(NumberFormatException e)
    {
      // A NumberFormatException while reading tuples becomes InvalidXMLException; the map keeps
      // the tuples read up to that point.
      throw new InvalidXMLException();
    }
  } // readXMLFields

  /**
   * setMembersNull
   *  convenience method for initializing all
   *  class members to null - just in case
   */
  private void setMembersNull()
  {
    taskPrefs = null;
  }

  /* this method adds newly arrived tasks to the task list */
  public void updateDynamicTasks(Element root) throws InvalidXMLException
  {
    try
    {
    // Read task preferences
    Element temp;
    if ((temp = root.getChild("taskPreferences")) != null
        && (temp = temp.getChild("list")) != null)
    {
      List xmlTuples = temp.getChildren();
      Iterator i = xmlTuples.iterator();
      while (i.hasNext())
      {
        Element tuple = (Element) i.next();
        mkidsTaskPrefTuple tp = new mkidsTaskPrefTuple(tuple);
        // Existing tuples are kept, not replaced, so any state already set on them survives later
        // updates.
        if(!taskPrefs.containsKey(new Integer(tp.getTaskID()))) { //new task
           log.log(2,"sampleGameGameParams::updateDynamicTasks: next task arrived: ID="+tp.getTaskID()+", value="+tp.getValue()+", deadline="+tp.getDeadline());
           taskPrefs.put(new Integer(tp.getTaskID()),tp);
        }
      }
      }
    }
    catch(NumberFormatException e)
    {
      throw new InvalidXMLException();
    }
  } // updateDynamicTasks

  /* this function return max taskID */
  public int getMaxTaskID()
  {
    // Returns -1 when no tasks are known; callers size arrays as max+1.
    int max  = -1;
    Set key = taskPrefs.keySet();
    for(Iterator it = key.iterator(); it.hasNext(); ) {
           Integer id  = (Integer) it.next();
           if(max<id.intValue()) max = id;
    }
    return max;
  }
}
