/*
 * Generates a random recon endowment list for one agent, with one tuple per type and slot, each
 * holding a quantity of 0 or 1.
 */
package ab3d.games.aim2;

import ab3d.systemmanager.Endowment;

import java.util.HashMap;
import java.util.Random;

import org.jdom.Element;

public class aim2Endowment
        implements Endowment
{
  private Random m_random;

  public boolean generateEndowment(int idx,
                                 Element nd,
                                 Random random,
                                 HashMap param)
  {

    // Kept in a field so that discreteUniform draws from the caller's generator.
    m_random = random;

    Element list = new Element("list");
    nd.addContent(list);

    // Generate the recon task endowment
    int numTypes = Integer.parseInt((String)param.get("numTypes"));
    // Both counts come from the parameter map as strings; a missing key makes Integer.parseInt
    // throw NumberFormatException.
    int numSlots = Integer.parseInt((String)param.get("numSlots"));
    for (int i = 1; i <= numTypes; i ++) {
      for (int j = 1; j <= numSlots; j ++) {
        Element tuple = new Element("reconEndowmentTuple");
        Element type = new Element("type");
        type.setText(String.valueOf(i));
        Element day = new Element("slot");
        day.setText(String.valueOf(j));
        Element quantity = new Element("quantity");
        int q = discreteUniform(1, 10);
        // Draws of 1 to 6 become 0 and draws of 7 to 10 become 1, so a unit is granted with
        // probability 4 in 10.
        if (q <= 6) {
          q = 0;
        }
        else q = 1;
        quantity.setText(String.valueOf(q));
        tuple.addContent(type);
        tuple.addContent(day);
        tuple.addContent(quantity);
        list.addContent(tuple);
      }
    }

    return true;
  }

  /**
   * The result falls in min..max, each integer equally likely.
   */
  private int discreteUniform(double min, double max) {
    // nextInt(n) yields 0 to n-1, so min 1 and max 10 give 1 plus 0 to 9, which is 1 to 10.
    return (int)min + m_random.nextInt((int)(max - min) + 1);
  }
}
