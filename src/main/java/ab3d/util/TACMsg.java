package ab3d.util;

import java.io.IOException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * This is a utility class that encapsulates a JDOM element.
 *
 * It is intended for message construction.  Set the operation
 * with the constructor, then add values with addToElement(),
 * as in the following example:
 *
 *  TACMsg tm = new TACMsg("opcode");
 *  tm.addToElement("Name", "agent");
 *  tm.addToElement("day", 1);
 *
 */

public class TACMsg
{
   Element el = null;
   boolean allocError=false;
   /**
    * Static fields, so every new TACMsg replaces the shared doc. toStr() returns the most recently
    * constructed message.
    */
   static XMLOutputter outp = null;
   static Document doc = null;
	

   public TACMsg(String opcode)
      throws IOException
   {


      // JDOM throws if opcode is not a legal element name.
      el = new Element(opcode);
      if (el == null)
         allocError = true;
      if (!allocError) {
	outp = new XMLOutputter();
	doc = new Document(el);
      }

      outp.setTextTrim(false);
   
   }

   /**
    * Returns false instead of throwing when JDOM rejects the element name or text.
    */
   public boolean addToElement(String element, String value)
   {
	try {
   		el.addContent( new Element(element).setText( value ));
		return true;
	}
	catch(Exception e) {
		return false;
	}	
   }
   public boolean addToElement(String element, int value)
   {
	try { 

   		el.addContent( new Element(element).setText( String.valueOf( value )));
		return true;
	}
	catch(Exception e) {
		return false;
	}   
}
   public boolean addToElement(String element, long value)
   {
	try {
   		el.addContent( new Element(element).setText( String.valueOf(value)));
		return true;
	}
	catch(Exception e) {
		return false;
	}
   }



   /**
    * Static, so it reports the last TACMsg constructed, not any particular instance.
    */
   static public String toStr()
   {
      return XMLUtils.elementToString(doc.getRootElement());
   }


}
