/*
 * Stores an agent's holdings as a 4 by 6 grid, indexed from 1 by resource type and slot, and
 * writes the grid as XML.
 */
package ab3d.games.aim2;

import org.jdom.Element;

class aim2AgentHolding {
  
  protected int holding[][] = new int[4][6];

  public aim2AgentHolding() {}

  public int getHolding (int type, int slot) {
     return holding[type-1][slot-1];
  }

  public void setHolding (int type, int slot, int val) {
     holding[type-1][slot-1] = val;
  }

  public Element toXML (int agentid) {
    Element tuple = new Element("agentTuple");
    tuple.addContent(new Element("agentID").setText(Integer.toString(agentid)));
    for(int i = 0; i < 4; i++) {
      String type = "";
      switch(i) {
        case 0 : type = "air"; break;
        case 1 : type = "land1"; break;
        case 2 : type = "land2"; break;
        case 3 : type = "maritime"; break;
      }
      for(int j = 0; j < 2; j++) {
        // The six slots are split into two days of three: slot j*3+k+1 becomes day j+1, slot k+1,
        // so slot 5 appears as day 2, slot 2.
        for(int k = 0; k < 3; k++) {
          Element endow = new Element(type);
          endow.setAttribute("day",Integer.toString(j+1));
          endow.setAttribute("slot",Integer.toString(k+1));
          endow.setText(Integer.toString(getHolding(i+1,j*3+k+1)));
          tuple.addContent(endow);
        }
      }
    }
    return tuple;
  }
}
