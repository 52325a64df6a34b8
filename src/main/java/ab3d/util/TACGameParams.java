/*
 * Holds TAC game parameters: a list of client preference tuples and a 3 by 4 table of ticket
 * endowments by type and day. The Element constructor fills both from the clientPreferences and
 * ticketEndowments lists via readXMLFields. The no-argument constructor starts with no clients and
 * an all-zero table. toXMLTree writes the same two lists back under a GameParams root, turning
 * zero-based indices into one-based type and day numbers.
 */
package ab3d.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;

public class TACGameParams extends GameParams {
  // ------------------------------------------------------------------------
  // members and constructors
  // ------------------------------------------------------------------------

  /** Ticket endowments indexed by type,day, both zero-based
      (index 0 is ticket type 1 and day 1). */
  public int[][] ticketEndowment;
  /** A vector of client preference tuples */
  public Vector clientPrefs;

  /**
   * Indices are zero-based, unlike the XML numbers: ticket type 2, day 4 is getTicketEndowment(1,
   * 3), and out-of-range values throw ArrayIndexOutOfBoundsException. The setters below use the
   * same indexing.
   */
  public int getTicketEndowment(int type, int day) {
    return ticketEndowment[type][day];
  }

  public TACGameParams() {
    this.setMembersNull();
    ticketEndowment = new int[3][4];
    for (int i=0;i<3;i++)
      for (int j=0;j<4;j++)
        ticketEndowment[i][j] = 0;
  }

  public TACGameParams(Element root_element) throws InvalidXMLException {
    this.setMembersNull();
    try {
        this.readXMLFields(root_element);
    }
    catch (Exception e) {
        e.printStackTrace();
        throw new InvalidXMLException();
    }
  }
  
  public void setTicketEndowment(int type, int day, int quantity) {
    ticketEndowment[type][day] = quantity;
  }
  public void addTicketEndowment(int type, int day) {
    ticketEndowment[type][day]++;
  }
  public void removeTicketEndowment(int type, int day) {
    ticketEndowment[type][day]--;
  }
  
  /** adds a clientpref to the vector */
  public void addClientPrefTuple(int c, int a, int d,
                                 float hb,
                                 float tp1,
                                 float tp2,
                                 float tp3) {
    // Created on first use, since the no-argument constructor leaves the vector null.
    if (clientPrefs == null)
      clientPrefs = new Vector();
    clientPrefs.add(new ClientPrefTuple(c,a,d,hb,tp1,tp2,tp3));
  }

  // ------------------------------------------------------------------------
  // input methods
  // ------------------------------------------------------------------------

  /** Reads client preferences and ticket endowments from the given element. */
  protected void readXMLFields(Element root) throws InvalidXMLException {
    Element temp;

    clientPrefs = new Vector();
    // Fresh containers on every read, so missing lists give an empty client vector and an all-zero
    // table rather than null.
    ticketEndowment = new int[3][4];
    
    // handle client preferences
    try {
      if ((temp = root.getChild("clientPreferences")) != null)
          if ((temp = temp.getChild("list")) != null) {
              // for each c_p_t
              List xmlTuples = temp.getChildren();
              for (Iterator i=xmlTuples.iterator(); i.hasNext(); ) {
                  Element elem = (Element)i.next();
		      System.out.println(elem.getText());
                  this.clientPrefs.add(new ClientPrefTuple(elem));
              }
          }		
	  
      // handle ticket endowments
      if ((temp = root.getChild("ticketEndowments")) != null)
          if ((temp = temp.getChild("list")) != null) {
            // for each t_e_t
            List xmlTuples = temp.getChildren();
            for (Iterator i=xmlTuples.iterator(); i.hasNext(); ) {
              Element e = (Element)i.next();
              String sday,stype,squantity;
              if (((sday = e.getChildTextTrim("day")) != null) &&
                  ((stype = e.getChildTextTrim("type")) != null) &&
                  ((squantity = e.getChildTextTrim("quantity")) != null) ) {
                // XML type and day are one-based: type 3, day 1, quantity 4 goes to
                // ticketEndowment[2][0]. A type outside 1 to 3 or a day outside 1 to 4 throws
                // ArrayIndexOutOfBoundsException, which escapes this catch but becomes
                // InvalidXMLException in the Element constructor. Tuples missing any of the three
                // children are skipped.
                this.ticketEndowment[Integer.parseInt(stype)-1][Integer.parseInt(sday)-1] = Integer.parseInt(squantity);
              }
            }
	  }
    }
    catch (NumberFormatException e) {
      throw new InvalidXMLException();
    }
  	
  }

  protected void setMembersNull() {
    clientPrefs = null;
    ticketEndowment = null;
  }

  // ------------------------------------------------------------------------
  // output methods
  // ------------------------------------------------------------------------

  public Element toXMLTree() {
    Element root = new Element("GameParams");
    Element elem = root;
    Element child;

    // write client prefs
    if (this.clientPrefs != null) {
      elem.addContent(child=new Element("clientPreferences"));
      elem = child;
      elem.addContent(child=new Element("list"));
      elem = child;
      for (Enumeration e=clientPrefs.elements();e.hasMoreElements();) {
        ClientPrefTuple ct = (ClientPrefTuple)e.nextElement();
        elem.addContent(ct.toXMLTree());
      }
    }
    // Moves the cursor back to the root so that ticketEndowments becomes a sibling of
    // clientPreferences, not a child of its list.
    elem = root;
    // write endowments
    elem.addContent(child=new Element("ticketEndowments"));
    elem = child;
    elem.addContent(child=new Element("list"));
    elem = child;

    // Always writes all twelve tuples in type-major order, zeros included: index [0][0] becomes
    // type 1, day 1, and [2][3] becomes type 3, day 4.
    for (int i=0;i<3;i++)
      for (int j=0;j<4;j++) {
        elem.addContent(child=new Element("ticketEndowmentTuple"));
        child.addContent(new Element("type").setText( Integer.toString(i+1) ));
        child.addContent(new Element("day").setText( Integer.toString(j+1) ));
        child.addContent(new Element("quantity").setText( Integer.toString(ticketEndowment[i][j]) ));
      }

    return root;
  }

}
