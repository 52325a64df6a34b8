/*
 * Represents an auction identified by category, type, day and ID, converting between those fields
 * and a TACAuctionTuple XML element. Fields start null through setMembersNull. They are filled
 * either directly or by readXMLFields from a parsed string or an existing element. toXMLTree
 * writes back only the fields that are not null.
 */
package ab3d.util;

import java.io.CharArrayReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class TACAuctionTuple {
  // ------------------------------------------------------------------------
  // members and constructors
  // ------------------------------------------------------------------------

  public String category;
  public Integer type;
  public Integer day;
  public Integer id;
  public Document doc;

  public TACAuctionTuple() {
    this.setMembersNull();
  }
  
  public TACAuctionTuple(String cat, int t, int d, int i) {
    category = cat;
    type = new Integer(t);
    day = new Integer(d);
    id = new Integer(i);
  }

  /**
   * Parses the string with JDOM's SAXBuilder, keeps the Document in doc and reads the root's
   * children. Any failure, whether malformed XML or a bad number, prints its stack trace and
   * becomes a plain InvalidXMLException without the original message.
   */
  public TACAuctionTuple( String msg_string ) throws InvalidXMLException {
    this.setMembersNull();
    try {
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        doc = builder.build(new CharArrayReader(msg_string.toCharArray()));
        this.readXMLFields(doc.getRootElement());
    } catch (Exception e) {
        e.printStackTrace();
        throw new InvalidXMLException();
    }
  }

  public TACAuctionTuple(Element root_element) throws InvalidXMLException {
    this.setMembersNull();
    try {
	this.readXMLFields(root_element);
    }
    catch (Exception e) {
	e.printStackTrace();
	throw new InvalidXMLException();
    }
  }

  /**
   * Absent children leave their field null. A present type, day or ID that is not an integer, such
   * as "x2", raises InvalidXMLException. The ID element name is upper case and must match exactly.
   */
  private void readXMLFields(Element root) throws InvalidXMLException {
    String temp;
    
    // read children
    if ((temp = root.getChildText("category")) != null)
	category = temp;
    try {
      if ((temp = root.getChildText("type")) != null)
	  type = new Integer(temp);
      if ((temp = root.getChildText("day")) != null)
	  day = new Integer(temp);
      if ((temp = root.getChildText("ID")) != null)
	  id = new Integer(temp);
    }
    catch (NumberFormatException e) {
      throw new InvalidXMLException();
    }
  }

  private void setMembersNull() {
    category = null;
    type = null;
    day = null;
    id = null;
  }



  // ------------------------------------------------------------------------
  // toString and toXMLTree methods
  // ------------------------------------------------------------------------

  public String toXMLString() {
    return this.toXMLString(this.toXMLTree());
  }
  
  public String toXMLString(Element e) {
    XMLOutputter outp = new XMLOutputter();
    // Clones the element because a JDOM element may have only one parent, so an element already in
    // a document could not become a new Document's root.
    return outp.outputString(new Document((Element)e.clone()));
  }

  public Element toXMLTree() {
    
    Element e = new Element("TACAuctionTuple");
    if (this.category != null)
	e.addContent(new Element("category").setText(this.category));
    if (this.type != null)
	e.addContent(new Element("type").setText(this.type.toString()));
    if (this.day != null)
	e.addContent(new Element("day").setText(this.day.toString()));
    if (this.id != null)
	e.addContent(new Element("ID").setText(this.id.toString()));
    return e;
  }


}
