/*
 * Extends the generic auction script by reading the attribute definitions of a multi-attribute
 * auction. After the superclass has parsed the input into doc, the constructor takes every A child
 * of attributeDefs. It builds an Attribute from each and appends it to attributeDefs in document
 * order.
 */
package ab3d.auction.multiAttribute;

import ab3d.auction.AucScript;
import ab3d.auction.BadBidStringException;
import ab3d.auction.IllegalAuctionParametersException;
import ab3d.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class MAAucScript extends AucScript {

    public ArrayList attributeDefs = new ArrayList();
    
    public MAAucScript(Log l, String inputString, int _aucID) 
    throws IllegalAuctionParametersException {
		super(l, inputString, _aucID);
        Element attrRoot = doc.getRootElement().getChild("attributeDefs");
        // A script without an attributeDefs element is rejected, while an attributeDefs with no A
        // children only prints a notice and leaves the list empty.
        if (attrRoot==null)
        	throw new IllegalAuctionParametersException("no attributeDefs in the auction script");
        List attrs = attrRoot.getChildren("A");
        if (attrs == null || attrs.size() == 0)
        	System.out.println("no attrs");
        Iterator it = attrs.iterator();
        while (it.hasNext()) {
        	Element e = (Element) it.next(); 
        	Attribute a;
        	try {
        		a = new Attribute(e);
        	} catch (BadBidStringException bbse) {
        		// One malformed definition stops construction; the error wraps the offending
        		// element together with the parse error.
        		throw new IllegalAuctionParametersException("error parsing attribute def: "+e.toString()+","+bbse.toString());
        	}
			log(2, "adding attribute to auction def: " + a.toString());
        	attributeDefs.add(a);
        }
	}


}
