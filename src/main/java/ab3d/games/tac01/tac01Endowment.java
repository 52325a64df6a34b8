package ab3d.games.tac01;

import ab3d.systemmanager.Endowment;

import java.util.HashMap;
import java.util.Random;

import org.jdom.Element;

/**
 * This is a sample implementation of Endowment interface. Please use this
 * implementation as an exemplar when you write your own endowment class for your
 * game.
 */
 
 /**
  * This class generates the tac01Endowment.
  */
public class tac01Endowment implements Endowment {
  
  private int[] LT4;
  private int[] LT2;
  private int[] HT4;
  private int[] HT2;
  private Random m_random;

  /**
   * @param idx The random index.
   * @param nd The node to which the endowment element is added.
   * @param random The random number generator (already seeded).
   * @param param The params for this game.
   * @return Always true.
   */
    public boolean generateEndowment(int idx, Element nd, Random random, HashMap param)
    {
      // The tables are rebuilt and reshuffled on every call, so each endowment gets a new
      // permutation drawn from the given generator.
      LT4 = new int[8];
      LT2 = new int[8];
      HT4 = new int[8];
      HT2 = new int[8];
      m_random = random;
      init();
      Element list = new Element("list");
      nd.addContent(list);
      // Three types by four days always gives 12 tuples, including those whose quantity is 0.
      for (int i = 1; i <= 3; i++)
        for (int j = 1; j <= 4; j++)
        {
          Element tuple = new Element("ticketEndowmentTuple");
          Element type = new Element("type");
          type.setText(String.valueOf(i));
          Element day = new Element("day");
          day.setText(String.valueOf(j));
          Element quantity = new Element("quantity");
          quantity.setText(String.valueOf(generateTicketQuantity(idx, i, j)));
          tuple.addContent(type);
          tuple.addContent(day);
          tuple.addContent(quantity);
          list.addContent(tuple);
        }
      return true;
    }   

    /**
     * @param idx
     * @param type
     * @param day
     * @return Return the quantity for ticket type, day. Hash word as day * 10 + type.
     */
    private int generateTicketQuantity(int idx, int type, int day)
    {
      // The tens digit is the day and the units digit the type, which is how the table entries are
      // encoded. For example, type 2 on day 3 hashes to 32.
      int hash = day * 10 + type;
      int cnt = 0;
      // idx must be 0 to 7. Quantities add up across tables, so a cell matched by an LT4 and an
      // HT2 entry gets 6, and a cell matched by none gets 0.
      if (LT4[idx] == hash)
        cnt += 4;
      if (HT4[idx] == hash)
        cnt += 4;
      if (LT2[idx] == hash)
        cnt += 2;
      if (HT2[idx] == hash)
        cnt += 2;
      return cnt;
    }
  
    /**
     * @param min the min value
     * @param max the max value
     * @return a random discrete value
     */
    private int discreteUniform(double min, double max)

    {
        // Each integer from min to max is equally likely.
        return (int)min + m_random.nextInt((int)(max - min) + 1);
    }

    /**
     * init the table rows
     */
    private void init() {
      LT4[0] = 11;
      LT4[1] = 11;
      LT4[2] = 42;
      LT4[3] = 42;
      LT4[4] = 12;
      LT4[5] = 13;
      LT4[6] = 41;
      LT4[7] = 43;
      LT2[0] = 43;
      LT2[1] = 12;
      LT2[2] = 13;
      LT2[3] = 41;
      LT2[4] = 13;
      LT2[5] = 43;
      LT2[6] = 12;
      LT2[7] = 41;
      HT4[0] = 31;
      HT4[1] = 32;
      HT4[2] = 21;
      HT4[3] = 23;
      HT4[4] = 22;
      HT4[5] = 22;
      HT4[6] = 33;
      HT4[7] = 33;
      HT2[0] = 23;
      HT2[1] = 21;
      HT2[2] = 32;
      HT2[3] = 31;
      HT2[4] = 31;
      HT2[5] = 32;
      HT2[6] = 21;
      HT2[7] = 23;
      // The same swapIdx is used for all four tables, so column i moves as a unit. Each agent
      // index keeps one of the eight fixed combinations, and only which index gets which
      // combination is random.
      for (int i = 0; i < 8; i++)
      {
        int swapIdx = discreteUniform(i, 7.0);
        swap(LT4, i, swapIdx);
        swap(HT4, i, swapIdx);
        swap(LT2, i, swapIdx);
        swap(HT2, i, swapIdx);
      }
    } 

    private void swap(int[] values, int a, int b)
    {
      int temp = values[a];
      values[a] = values[b];
      values[b] = temp;
    }
    
}
