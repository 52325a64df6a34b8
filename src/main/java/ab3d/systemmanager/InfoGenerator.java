package ab3d.systemmanager;

import ab3d.util.Log;
import ab3d.util.TimeStamp;
import ab3d.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Fills GDL templates from the GAMEDATA_PATH directory into preference, auction-id and events
 * documents. All three write into the shared param map, so the SEED, INDEX and AGENTID set here
 * are what GDLParser sees. A SEED, once set, is reused by every later call.
 */
public class InfoGenerator {

  /** a SAX builder to parse GDL file and to create XML Document */
  private SAXBuilder builder = new SAXBuilder();
  /** random numbergenerator passed to GDLParser */
  private Random m_random = new Random();
  /** parameter HashMap passed to GDLParser */
  private HashMap m_param;
  /** GDLParser's reference to log */
  private Log m_log;
  private int m_gameID = -1;

  public InfoGenerator(HashMap param, Log log) throws IOException {

    m_param = param;
    m_log = log;
  }

  /** this method will create the preferences XML using gameDataDir (param.get("GAMEDATA_PATH")) and prefTemplate (param.get("prefTemplate")) */
  public String generatePref(int idx, int agentID)
      throws IOException
   {

    // extracting game id
    String id = (String) m_param.get("GAME_ID");
    if (id == null) {
      m_log.log(1, "gc", "InfoGenerator::generatePref: 'GAME_ID' is missing in param");
      return null;
    }
    // A GAME_ID that is not an integer throws NumberFormatException out of this method; it is not
    // caught below.
    m_gameID = Integer.parseInt(id);

    // if "SEED" entry in param does not exist, assign random seed to it
    if (!m_param.containsKey("SEED")) {
      // The seed is only created when absent, so every document built from this map uses the same
      // seed.
      TimeStamp t = new TimeStamp();
      long seed = t.longValue();
      m_param.put("SEED", String.valueOf(seed));
      m_log.log(2, "gc", "InfoGenerator::generatePref: generating random seed: " + seed);
    }
    // put idx and agentID in param
    m_param.put("INDEX", String.valueOf(idx));
    m_param.put("AGENTID", String.valueOf(agentID));
    // opening XML template file (prefTemplate)
    String dataPath = (String) m_param.get("GAMEDATA_PATH");
    if (dataPath == null) {
      m_log.log(1, "gc", "InfoGenerator::generatePref: 'GAMEDATA_PATH' is missing");
      return null;
    }
    // Template path is GAMEDATA_PATH plus "/" plus the file name, e.g. "data" and "pref.xml" give
    // "data/pref.xml".
    String path = dataPath + "/";
    String filename = (String) m_param.get("prefTemplate");
    if (filename == null) {
      m_log.log(1, "gc", "InfoGenerator::generatePref: 'prefTemplate' is missing");
      return null;
    }

    m_log.log(2, "gc", "InfoGenerator::generatePref: opening " + path + filename);

    // creating SAXBuilder to generate XML Document's root element
    try {
      // Parse errors are caught below and return null; an IOException from reading the file goes
      // to the caller.
      Document doc = builder.build(new File(path + filename));
      Element root = doc.getRootElement();
      if (root == null) {
        m_log.log(1, "gc", "InfoGenerator::generatePref: error parsing " + path + filename);
        return null;
      }
      // creating GDLParser
      GDLParser parser = new GDLParser(m_random, m_param, m_log);
      // parsing GDLElement(s) and transforming the XML template to GS input file
      Element ret = parser.walkElement(root, null);

      // A null result from walkElement means the template could not be transformed.
      if (ret == null) {
        m_log.log(1, "gc", "InfoGenerator::generatePref: incorrect preference template");
        return null;
      }
      m_param.remove("INDEX");
      m_param.remove("AGENTID");

      String strRet = XMLUtils.elementToString(ret);
      if (strRet != null) {
        return strRet;
      }
      else {
        m_log.log(1, "gc", "InfoGenerator::generatePref: Cannot output XML string.");
        return null;
      }
    }
    catch (JDOMException e) {
      m_log.log(1, "gc", "InfoGenerator::generatePref: error parsing " + path + filename);
      e.printStackTrace();
      return null;
    }

  }

  /** this method will extract the auction_id for config file
   * using gameDataDir (param.get("GAMEDATA_PATH")) and aucidTemplate (param.get("aucidTemplate"))
   */
  public String generateAuctionInfo() throws IOException {

    // if "SEED" entry in param does not exist, assign random seed to it
    if (!m_param.containsKey("SEED")) {
      // Unlike the other two generators, this one neither reads GAME_ID nor sets INDEX and
      // AGENTID.
      TimeStamp t = new TimeStamp();
      long seed = t.longValue();
      m_param.put("SEED", String.valueOf(seed));
      m_log.log(2, "gc", "InfoGenerator::generateAuctionInfo: generating random seed: " + seed);
    }
    String dataPath = (String) m_param.get("GAMEDATA_PATH");
    if (dataPath == null) {
      m_log.log(1, "gc", "InfoGenerator::generateAuctionInfo: 'GAMEDATA_PATH' is missing");
      return null;
    }
    String path = dataPath + "/";
    String filename = (String) m_param.get("aucidTemplate");
    if (filename == null) {
      m_log.log(1, "gc", "InfoGenerator::generateAuctionInfo: 'aucidTemplate' is missing");
      return null;
    }

    m_log.log(2, "gc", "InfoGenerator::generateAuctionInfo: opening " + path + filename);
    // creating Document using SAXBuilder
    try {
      Document doc = builder.build(new File(path + filename));
      Element root = doc.getRootElement();
      if (root == null) {
        m_log.log(1, "gc", "InfoGenerator::generateAuctionInfo: error parsing " + path + filename);
        return null;
      }
      // creating GDLParser
      GDLParser parser = new GDLParser(m_random, m_param, m_log);
      // parsing GDLElement(s) and transforming the XML template to GS input file
      Element ret = parser.walkElement(root, null);
      if (ret == null) {
        m_log.log(1, "gc", "InfoGenerator::generateAuctionInfo: incorrect auction-id template");
        return null;
      }

      String strRet = XMLUtils.elementToString(ret);
      if (strRet != null) {
        return strRet;
      }
      else {
        m_log.log(1, "gc", "InfoGenerator::generateAuctionInfo: Cannot output XML string.");
        return null;
      }
    }
    catch (JDOMException e) {
      m_log.log(1, "gc", "InfoGenerator::generateAuctionInfo: error parsing " + path + filename);
      e.printStackTrace();
      return null;
    }
  }

  /** this method will create the events XML using gameDataDir (param.get("GAMEDATA_PATH")) and eventsTemplate (param.get("eventsTemplate")) */
  public Element generateEvents(int idx, int agentID)
      throws IOException {

    // if "SEED" entry in param does not exist, assign random seed to it
    if (!m_param.containsKey("SEED")) {
      // GAME_ID is not read here, and the result is returned as an Element rather than a string.
      TimeStamp t = new TimeStamp();
      long seed = t.longValue();
      m_param.put("SEED", String.valueOf(seed));
      m_log.log(2, "gc", "InfoGenerator::generateEvents: generating random seed: " + seed);
    }
    // put idx and agentID in param
    m_param.put("INDEX", String.valueOf(idx));
    m_param.put("AGENTID", String.valueOf(agentID));
    // opening XML file (eventsTemplate)
    String dataPath = (String) m_param.get("GAMEDATA_PATH");
    if (dataPath == null) {
      m_log.log(1, "gc", "InfoGenerator::generateEvents: 'GAMEDATA_PATH' is missing");
      return null;
    }
    String path = dataPath + "/";
    String filename = (String) m_param.get("eventsTemplate");
    if (filename == null) {
      m_log.log(1, "gc", "InfoGenerator::generateEvents: 'eventsTemplate' is missing");
      return null;
    }

    m_log.log(2, "gc", "InfoGenerator::generateEvents: opening " + path + filename);
    // creating Document
    try {
      Document doc = builder.build(new File(path + filename));
      Element root = doc.getRootElement();
      if (root == null) {
        m_log.log(1, "gc", "InfoGenerator::generateEvents: error parsing " + path + filename);
        return null;
      }
      // creating GDL parser
      GDLParser parser = new GDLParser(m_random, m_param, m_log);
      // parsing GDL elements
      Element ret = parser.walkElement(root, null);
      if (ret == null) {
        m_log.log(1, "gc", "InfoGenerator::generateEvents: incorrect events template");
        return null;
      }
      m_param.remove("INDEX");
      m_param.remove("AGENTID");
      return ret;
    }
    catch (JDOMException e) {
      m_log.log(1, "gc", "InfoGenerator::generateEvents: error parsing " + path + filename);
      e.printStackTrace();
      return null;
    }
  }
}
