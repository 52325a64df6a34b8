/*
 * Holds a multi-attribute bid as a list of offer sets parsed from a Bid XML element. It is built
 * either from an auction Message, whose Bid child is detached and kept, or from a raw XML string.
 * In both cases readXMLFields turns each OS child into an OfferSet. The order book reads the sets
 * through getOffers, and getBidString serialises the kept element. The point-based Bid operations,
 * such as dominance, netting and containment, return fixed results.
 */
package ab3d.auction.multiAttribute;

import ab3d.auction.BadBidStringException;
import ab3d.auction.Bid;
import ab3d.auction.Message;
import ab3d.auction.Point;
import ab3d.auction.Price;

import java.io.CharArrayReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class MABid extends Bid {

    private ArrayList offerSets;
    private Element bidRoot;
    
    public MABid()
    {
    }
    
    public MABid(Message m) throws BadBidStringException
    {
        super(m);
        offerSets = new ArrayList();
        bidRoot = m.getDocument().getRootElement().getChild("Bid");
        // a message without a Bid child is a bad bid
        if (bidRoot == null) 
        	throw new BadBidStringException("no Bid in the message");
        else
        {
        	// Detaching removes the element from the message document, so it can later be attached
        	// elsewhere without JDOM rejecting it for already having a parent.
        	bidRoot.detach();
        	readXMLFields(bidRoot);
        }
    }
    
    public String allocString()
    {
        return null;
    }
    public Point[] getBidArray()
    {
        return null;
    }
    
    /**
     * Parses the string and lets the superclass read its common fields from the root. It then
     * reads offer sets from a Bid child or, failing that, from the root itself. Any failure,
     * including malformed XML, is rethrown as BadBidStringException.
     */
    public MABid(String bs) throws BadBidStringException
    {
        super();
        offerSets = new ArrayList();
            
        try {
        SAXBuilder builder = new SAXBuilder();
        // external entities are not resolved
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc = builder.build (new CharArrayReader (bs.toCharArray()));
        super.readXMLFields(doc.getRootElement());
        bidRoot = doc.getRootElement().getChild("Bid");
        // toXMLTree writes the offer sets under the root itself
        if (bidRoot == null) bidRoot = doc.getRootElement();
        readXMLFields(bidRoot);
        } catch (Exception e) {
        	e.printStackTrace();
        	throw new BadBidStringException(e.toString());
        }
    }
    public void parseBidString() throws BadBidStringException
    {
    }
    public boolean sameBidArray(Bid other)
    {
        return false;
    }
    public void addPoint(Point p)
    {
    }
    public void addPoint(int q, Price p)
    {
    }
    /**
     * Returns null only for a bid made with the no-argument constructor on which add was never
     * called.
     */
    public Iterator getOffers()
    {
        if (offerSets==null)
            return null;
        else
            return offerSets.iterator();
    }
    /**
     * Creates the list on first use, so offer sets can be added to a bid built with the
     * no-argument constructor.
     */
    public void add(OfferSet offerset)
    {
        if (offerSets == null)
            offerSets = new ArrayList();
        
        offerSets.add(offerset);
    }
    public int bDominates(Bid other)
    {
        return 0;
    }
    public int sDominates(Bid other)
    {
        return 0;
    }
    public Bid netOffer(Bid other, int strict)
    {
        return null;
    }
    public boolean contains(Bid other)
    {
        return false;
    }
    public void addPoints(Point[] points)
    {
        // shouldnt be implemented?
    }
    /**
     * Outputs only the kept Bid element, so the fields read by the superclass are not part of this
     * string.
     */
    public String getBidString()
    {
        XMLOutputter outp = new XMLOutputter();
        return outp.outputString(bidRoot);
    }
    /**
     * True when any offer set reports sell offers; an empty list gives false.
     */
    public boolean containsSellOffers()
    {
        Iterator i = offerSets.iterator();
        while (i.hasNext() ){
            OfferSet os = (OfferSet) i.next();
            if (os.containsSellOffers())
                return true;
        }
        return false;
    }
    public boolean containsBuyOffers()
    {
        Iterator i = offerSets.iterator();
        while (i.hasNext() ){
            OfferSet os = (OfferSet) i.next();
            if (os.containsBuyOffers())
                return true;
        }
        return false;
    }
    public String activeBidString()
    {
        return null;
    }
    public Element getXMLBidString()
    {
        // a new element each call: the cache's putBid adds both to one message
        return new Element("bidString").setText(getBidString());
    }
    
    /**
     * The hash element carries the same full bid text as the bid string.
     */
    public Element getXMLBidHash()
    {
        return new Element("bidHash").setText(getBidString());
    }
    
    public String quoteString()
    {
        return null;
    }
    
    /**
     * Children with any other name are ignored. New sets are appended after any the bid already
     * holds.
     */
    public void readXMLFields(Element bidRoot) throws BadBidStringException
    {
    	List nodes = bidRoot.getChildren();
    	Iterator it = nodes.iterator();
    	int i = 0;
    	while (it.hasNext()) {
    		Element e = (Element) it.next();
    		if (e.getName().equalsIgnoreCase("OS")) {
    			OfferSet os = new OfferSet(e);
    			if (os != null)
    				add(os);
    		}
    		i++;
    	}
    }
    
    /**
     * Appends each offer set's XML to the superclass tree. This is the layout the string
     * constructor accepts when there is no Bid child.
     */
    public Element toXMLTree()
    {
        Element e = super.toXMLTree();
        Iterator iterator = offerSets.iterator();
        while (iterator.hasNext())
        {
            OfferSet offerSet = (OfferSet) iterator.next();
            e.addContent(offerSet.toXML());
        }
        return e;
    }
    
    public String toXMLString()
    {
        XMLOutputter outp = new XMLOutputter();
        return outp.outputString(toXMLTree());
    }
    
    public String toString()
    {
        String out = "Bid by: "+agent_id +"\n";
        Iterator iterator = offerSets.iterator();
        while (iterator.hasNext())
        {
            OfferSet offerSet = (OfferSet) iterator.next();
            out += "OFFERSET: \n" + offerSet.toString();
        }
        out += "\n";
        return out;
    }
}
