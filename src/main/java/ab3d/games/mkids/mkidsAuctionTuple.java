/*
 * Holds one auction's resource type, slot and server id. A tuple can be built from ints, from an
 * XML string or from a JDOM element, and can be written back as an AuctionTuple element with type,
 * slot and ID children. XML parsing goes through readXMLFields: a missing child leaves its field
 * null, and non-numeric text raises InvalidXMLException. The string constructor also keeps the
 * parsed Document in doc.
 */
package ab3d.games.mkids;

import ab3d.util.InvalidXMLException;

import java.io.CharArrayReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class mkidsAuctionTuple
{

  // members
  public Integer type;  // 1 to numResources
  public Integer slot;  // 1 to numSlots
  public Integer id;

  // The xml document
  public Document doc;
  
  public mkidsAuctionTuple()
  {
     setMembersNull();
  }
  
  public mkidsAuctionTuple(int t, int s, int i)
  {
     type = new Integer(t);
     slot = new Integer(s);
     id = new Integer(i);
  }

  // Constructor which accepts an XML message as a String representation
  public mkidsAuctionTuple( String msg_string ) throws InvalidXMLException{
    setMembersNull();
    try {
        SAXBuilder builder = new SAXBuilder();
        doc = builder.build(new CharArrayReader(msg_string.toCharArray()));
        readXMLFields(doc.getRootElement());
    } catch( Exception e){
        e.printStackTrace();
        throw new InvalidXMLException();
    }
  }
  public mkidsAuctionTuple( Element root_element ) throws InvalidXMLException{
    setMembersNull();
    try {
        readXMLFields(root_element);
    } catch ( Exception e){
        e.printStackTrace();
        throw new InvalidXMLException();
    }
  }

  private void readXMLFields( Element root ) throws InvalidXMLException
  {
    String temp;
    try{
        // getChildText does not trim, so surrounding whitespace makes the Integer conversion fail.
        if( (temp=root.getChildText("type")) != null){
            type = new Integer(temp);
        }
        
        if ( (temp=root.getChildText("slot")) != null)
            slot = new Integer(temp);
        if ( (temp=root.getChildText("ID")) != null)
            id = new Integer(temp);
    }catch (NumberFormatException e){
        throw new InvalidXMLException();
    }
  }

  private void setMembersNull()
  {
      type = null;
      slot = null;
      id = null;
  }
  
  // toXMLString()
  // Returns the xml document as an XML string
  public String toXMLString(){
    return toXMLString(toXMLTree());
  }

  public String toXMLString(Element e){
    XMLOutputter outp = new XMLOutputter();
    // The element is cloned because a JDOM element that already has a parent cannot be placed in a
    // new Document.
    return outp.outputString(new Document((Element)e.clone()));
  }
    
  public Element toXMLTree(){
    Element e = new Element("AuctionTuple");
    if( type != null)
        e.addContent( new Element("type").setText(type.toString()));
    if ( slot != null)
        e.addContent( new Element("slot").setText(slot.toString()));
    if( id != null)
        e.addContent( new Element("ID").setText(id.toString()));
    
    return e;
  }
}
