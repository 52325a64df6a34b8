/*
 * Builds client preference data offline for one game type and writes it as XML fragments to
 * standard output. generate sets preset parameters, lets readGameParam load and echo the game
 * definition into the shared map, then gives that map to an InfoGenerator to produce one
 * preference block per agent. Each block is parsed back so that task values and resource
 * quantities can be summed, and the two totals are printed last. generate returns -1 on failure
 * and 0 on success.
 */
package ab3d.games;

import ab3d.systemmanager.InfoGenerator;
import ab3d.util.Log;
import ab3d.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class OfflinePrefGenerator
{
  /**
   * Game parameters keyed by name, with string values; generate, readGameParam and the
   * InfoGenerator all read this one map.
   */
  HashMap m_param;
  Log m_log;

  public OfflinePrefGenerator()
  {
    m_param = new HashMap();
  }

  /**
   * Copies each direct child of the root into m_param, mapping element name to text. A child named
   * like a preset key such as GAME_PATH replaces the preset value, and a repeated name keeps its
   * last text.
   */
  public void readGameParam(String filename)
    throws IOException, JDOMException
  {
    SAXBuilder builder = new SAXBuilder();
    Document doc = builder.build(new File(filename));
    Element root = doc.getRootElement();

    // get all parameters
    List gameParams = root.getChildren();

    StringBuffer strBuf = new StringBuffer(1000);
    strBuf.append("<getGameCreationParam>");
    Iterator i = gameParams.iterator();
    while (i.hasNext()) {
      Element gameParam = (Element)i.next();
      String key = gameParam.getName();
      String val = gameParam.getText();
      m_param.put(key, val);

      // echo the parameters as XML
      strBuf.append("<" + key + ">");
      strBuf.append(val);
      strBuf.append("</" + key + ">");
    }
    strBuf.append("</getGameCreationParam>");
    // The echoed parameters go to standard output ahead of any agent output.
    System.out.println(strBuf.toString());
  }

  public int generate(String gameType)
  {
    // Relative paths resolve against the working directory, so for game type X the definition is
    // read from ../game_data/games/X/X.xml.
    String gamePath = "../game_data/games/" + gameType + "/";
    String filename = gamePath + gameType + ".xml";
    m_param.put("GAME_ID", "1234");
    m_param.put("GAME_PATH", gamePath);
    m_param.put("GAMEDATA_PATH", "../game_data");
    m_param.put("GAME_START_TIME", "0");

    try {

      // Create m_log
      m_log = new Log(2, ".", "OfflinePrefGenerator_%.log", true);
      m_log.setEcho (false);

      // step 1: read game parameters
      m_log.log (2, "OfflinePrefGenerator::generate: Read game parameters");
      readGameParam(filename);

      // Use a random seed
      long seed = System.currentTimeMillis();
      // Set after readGameParam, so a SEED entry in the game file is always replaced by the clock
      // value; the value is also written to the log.
      m_param.put("SEED", String.valueOf(seed));
      m_log.log (2, "OfflinePrefGenerator::generate: Using random seed: " + seed);

      // Create a new InfoGenerator
      InfoGenerator ig = new InfoGenerator(m_param, m_log);

      // step 2: generate client preferences
      m_log.log (2, "OfflinePrefGenerator::generate: Generating client preferences");
      String strTemp = (String)m_param.get("totalAgents");
      // Without totalAgents there is no agent count, so generation stops before any agent output.
      if (strTemp == null) {
        m_log.log (1, "OfflinePrefGenerator::generate: 'totalAgents' is missing in the game definition");
        return -1;
      }

      int totalAgents = Integer.parseInt(strTemp);

      int i;
      int cnt = 0;
      long totalValue = 0;
      long totalResource = 0;

      // output generated client preferences param
      for (i = 1; i <totalAgents; i ++) {
        // The loop index runs from 1 to totalAgents - 1, so a totalAgents of 3 prints agents 1 and
        // 2, each with a name and id taken from the index.
        System.out.println("<agent><name>agent" + i + "</name><id>" + i + "</id></agent>");

        // generate client pref
        strTemp = ig.generatePref(cnt, i);
        // generatePref receives both cnt, which counts finished agents and so equals i - 1, and i
        // itself. A null result ends the run, but agents already printed stay on standard output.
        if (strTemp == null) {
          m_log.log (1, "OfflinePrefGenerator::generate: Error creating client pref. for agent " + i);
          return -1;
        }
        m_log.log (2, "OfflinePrefGenerator::generate: Outputing client pref. for agent " + i);
        System.out.println(strTemp);

        // The printed text is parsed back, so the totals come from exactly what was output; every
        // value and quantity must parse as a long.
        SAXBuilder builder = new SAXBuilder();
        Document doc = builder.build(new StringReader(strTemp));
        Element root = doc.getRootElement();
        List list = root.getChild("taskPreferences").getChild("list").getChildren();
        for (Iterator it = list.iterator(); it.hasNext(); ) {
          Element em = (Element)it.next();
          totalValue += Long.parseLong(em.getChildText("value"));
          List list2 = em.getChild("requiredResources").getChildren();
          for (Iterator it2 = list2.iterator(); it2.hasNext(); ) {
            Element em2 = (Element)it2.next();
            totalResource += Long.parseLong(em2.getChildText("quantity"));
          }
        }

        // Events are produced only when the game definition supplies eventsTemplate, and their
        // values and quantities add to the same totals as the preferences.
        if (m_param.containsKey("eventsTemplate")) {
	  // generate events
	  Element nd = ig.generateEvents(cnt, i);
	  if (nd == null) {
	    m_log.log (1, "OfflinePrefGenerator::generate: Error creating events for agent " + i);
            return -1;
	  }
	  m_log.log (2, "OfflinePrefGenerator::generate: Outputing events for agent " + i);
	  strTemp = XMLUtils.elementToString(nd);
	  System.out.println(strTemp);

          list = nd.getChild("taskPreferences").getChild("list").getChildren();
          for (Iterator it1 = list.iterator(); it1.hasNext(); ) {
            Element em1 = (Element)it1.next();

            totalValue += Long.parseLong(em1.getChildText("value"));

            List list2 = em1.getChild("requiredResources").getChildren();
            for (Iterator it2 = list2.iterator(); it2.hasNext(); ) {
              Element em2 = (Element)it2.next();
              totalResource += Long.parseLong(em2.getChildText("quantity"));
            }
          }
        }

        cnt ++;
      }  // end for

      // The totals cover every printed agent; for example, two tasks valued 10 and 5 that need
      // quantities 2 and 3 give totalValue 15 and totalResource 5.
      System.out.println("<totalValue>" + totalValue + "</totalValue>");
      System.out.println("<totalResource>" + totalResource + "</totalResource>");

    } catch (IOException e) {
      m_log.log(1, "OfflinePrefGenerator::generate: Caught IOException: " + e);
      return -1;
    }
    catch (JDOMException e) {
      m_log.log(1, "OfflinePrefGenerator::generate: Caught JDOMException: " + e);
      m_log.log(2, "OfflinePrefGenerator::generate: returning 1");
      return -1;
    }

    return 0;
  }

  public static void main(String[] args)
  {
    if (args.length != 1) {
      System.out.println("usage: ab3d.games.OfflinePrefGenerator <game type>");
      System.exit(0);
    }

    OfflinePrefGenerator pref = new OfflinePrefGenerator();
    pref.generate(args[0]);
  }

}
