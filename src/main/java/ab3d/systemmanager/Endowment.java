package ab3d.systemmanager;

import java.util.HashMap;
import java.util.Random;

import org.jdom.Element;

/** <P>Description: Any new Endowment class must support this interface
 *  <P>it is used to create new endowment values</p>
 */

public interface Endowment
{
  /** generates and add to appropriate tags to new data file - read from Exchange side
   *  @param int index - index of advisor to create endowment for
   *  @param Element ndEPriv - parent node where to add new endowment data
   *  @param Random r - random number generator to use
   *  @param HashMap param - list of parameter values
   */
  public boolean generateEndowment(int index, Element ndEPriv,
                                            Random r, HashMap param);
}
