package ab3d.systemmanager;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/** <P>Description: Loads initialization file (Reads through XML DOM)</p>
 *  <P>The file contains tags and values which load into interal hash</p>
 */
public class DataLoader
{

  /**
   * Each direct child of the root becomes one entry, keyed by element name with its text as value.
   * A later child with the same name replaces an earlier one.
   */
  private HashMap m_param;
  private SAXBuilder builder;
  private boolean m_dataLoaded = false;

  /** Retrieves value for corresponding variable "key"
   *  <P>Returns null if variable name not in list
   *  @param String key - variable whose value is to be retrieved
   */
  public String getVar(String key)
  {
    // Returns null both for an unknown key and when loading failed, because the map is then empty.
    return (String)m_param.get(key);
  }

  /** checks to see if name is in list
   *  @param String key - key value for hash
   *  @return boolean true if list contains name
   *                  false if name not in list
   */
  public boolean containsKey(String key)
  {
    return m_param.containsKey(key);
  }

  /** allows to check to see if data was properly loaded
   *  @ return boolean true if data loaded
   *                   false if error in loading data
   */
  public boolean isLoaded()
  {
    return m_dataLoaded;
  }

  /**
   * Never throws for a bad or missing file. Callers must check isLoaded before trusting getVar.
   */
  public DataLoader(String path)
  {
    /** build builder defain default builder **/
    builder = new SAXBuilder();
    // do not resolve external entities
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    // With both entity features off, the parser will not read other files or URLs named in the
    // data file.
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

    /** build table for internals **/
    m_param = new HashMap();

    /** retrieve data **/
    try
    {
      Document doc = builder.build(new File(path));
      /** get root element **/
      Element root = doc.getRootElement();
      // Only the root's direct children are read. getText returns only an element's own text, not
      // the text of nested elements.
      List pairs = root.getChildren();
      // loop through data and build hash
      Iterator i = pairs.iterator();
      while(i.hasNext())
      {
        Element data = (Element)i.next();
        m_param.put(data.getName(), data.getText());
      }
      m_dataLoaded = true;
    }
    catch(Exception e)
    {
      // cannot load data file
      m_dataLoaded = false;
    }
  }
}
