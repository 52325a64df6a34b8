/*
 * Holds one snapshot of an auction quote: its status, last bid, ask and clear prices, quote and
 * clear times, IDs and a table of price points keyed by quantity. It is built empty, from XML text
 * parsed with JDOM, or from an already parsed element. Both parsing paths go through
 * readXMLFields, which reads only the child elements present and leaves the rest null. toXMLTree
 * writes the set fields back under the same element names, and a bid or ask missing from a point
 * is stored as a price of -1 and left out again on output.
 */
package ab3d.auction;

import ab3d.util.TimeStamp;
import ab3d.util.XMLUtils;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class Quote implements Serializable
{
  static final long serialVersionUID = 1L;

  /**
   * Holds the hypotheticalQuantityWon element.
   */
  public Integer hqw;
  public Integer as; // auction status
  public Price lastAskPrice;
  public Price lastBidPrice;
  public Price lastClearPrice;
  public TimeStamp lastQuoteTime;
  public TimeStamp nextQuoteTime;
  public TimeStamp finalClearTime;
  public TimeStamp nextClearTime;
  public TimeStamp lastClearTime;
 
  public Integer auctionID;

  /**
   * Maps an Integer quantity to its QuotePoint.
   */
  public Hashtable points;
  public Integer agentID;

  /**
   * Only the string constructor sets this.
   */
  public Document doc;

  public Quote()
  {
    setMembersNull();
  }

  /**
   * Any parse or number failure is printed and rethrown as InvalidMessageException without its
   * cause.
   */
  public Quote(String msg_string) throws InvalidMessageException  {
    setMembersNull();
    try
    {
      SAXBuilder builder = new SAXBuilder();
      // do not resolve external entities or DTDs
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

      doc = builder.build(new CharArrayReader(msg_string.toCharArray()));

      readXMLFields(doc.getRootElement());
    
    }
    catch (Exception e)
    {
    	e.printStackTrace();
      throw new InvalidMessageException();
    }
  }
  public Quote(Element root_element) throws InvalidMessageException
  {
    setMembersNull();

    try
    {
      readXMLFields(root_element);
    }
    catch (Exception e)
    {
    	e.printStackTrace();
      throw new InvalidMessageException();
    }
  }
  /**
   * points is replaced by a new empty table even when no pointList exists, so a parsed Quote never
   * has null points. An integer or price that is not a number throws, and the constructors catch
   * it.
   */
  private void readXMLFields(Element root)
  {
    String temp;

    points =  new Hashtable();
	if ((temp = root.getChildText("auctionStatus")) != null)
	  this.as = new Integer(temp);

    if((temp = root.getChildText("lastBidPrice")) != null)
       this.lastBidPrice = new Price(temp);
    if((temp = root.getChildText("lastAskPrice")) != null)
      this.lastAskPrice = new Price(temp);
    if((temp = root.getChildText("lastQuoteTime")) != null)
       this.lastQuoteTime = new TimeStamp(temp);
    if((temp = root.getChildText("nextQuoteTime")) != null)
       this.nextQuoteTime = new TimeStamp(temp);
    if ((temp = root.getChildText("lastClearPrice")) != null)
        this.lastClearPrice = new Price(temp);
    if ((temp = root.getChildText("lastClearTime")) != null)
        this.lastClearTime = new TimeStamp(temp);
    if ((temp = root.getChildText("finalClearTime")) != null)
        this.finalClearTime = new TimeStamp(temp);
    if ((temp = root.getChildText("nextClearTime")) != null)
        this.nextClearTime = new TimeStamp(temp);
    if ((temp = root.getChildText("hypotheticalQuantityWon")) != null)
        this.hqw = new Integer(temp);
    if((temp = root.getChildText("auctionID")) != null)
      this.auctionID = new Integer(temp);
    if((temp = root.getChildText("agentID")) != null)
      this.agentID = new Integer(temp);
    Element e;
    // A point missing its ask or bid gets Price(-1), and one missing its quantity gets 0; a later
    // point with the same quantity replaces the earlier one.
    if((e = root.getChild("pointList")) != null)
    {
      List QuotePointElems = e.getChildren("point");
      for(Iterator i = QuotePointElems.iterator(); i.hasNext(); )
      {
        Element e1 = (Element)i.next();
        Price ap;
        if((temp = e1.getChildText("ask")) != null)
          ap = new Price(Double.parseDouble(temp));
        else
          ap = new Price(-1);
        Price bp;
        if((temp = e1.getChildText("bid")) != null)
          bp = new Price(Double.parseDouble(temp));
        else
          bp = new Price(-1);
        int q;
        if((temp = e1.getChildText("quantity")) != null)
          q = Integer.parseInt(temp);
        else
        	q = 0;
        points.put(new Integer(q), new QuotePoint(bp, ap));
      }
      // The quantity-1 point overrides the lastBidPrice and lastAskPrice read above, even when its
      // prices are -1. Without that point, the first point from the Hashtable's enumeration is
      // used, in no defined order.
      if (points.size() > 0) {
    	  QuotePoint p;
    	  if ((p = ((QuotePoint)points.get(new Integer(1)))) == null) {
    		  Enumeration en = points.elements();
    		  if (en.hasMoreElements()) p = ((QuotePoint)points.elements().nextElement());
    	  }
    	  if (p != null) {
    		  this.lastBidPrice = p.bidprice;
    		  this.lastAskPrice = p.askprice;
    	  }
      }
    }
  }
  /**
   * Counts points whose bid is not exactly -1; for example, {1: bid 5 ask -1, 2: bid -1 ask 7}
   * gives 1 here and 1 from the ask count.
   */
  public int getNumberOfValidBidPoints() {
	  if (points== null) return 0;
	  
	  int counter = 0;
	  for(Iterator i = points.entrySet().iterator(); i.hasNext(); )
	  {
	        Map.Entry me = (Map.Entry)i.next();
	        if ( ((QuotePoint)(me.getValue())).bidprice.compareTo(new Price(-1)) != 0) counter++;
	  }
	  return counter;
  }
  public int getNumberOfValidAskPoints() {
	  if (points== null) return 0;
	  
	  int counter = 0;
	  for(Iterator i = points.entrySet().iterator(); i.hasNext(); )
	  {
	        Map.Entry me = (Map.Entry)i.next();
	        if ( ((QuotePoint)(me.getValue())).askprice.compareTo(new Price(-1)) != 0) counter++;
	  }
	  return counter;
  }

  /**
   * Resets the price, time, ID and point fields so that readXMLFields leaves absent elements null.
   */
  private void setMembersNull()
  {
	hqw = null;
    lastAskPrice = null;
    lastBidPrice = null;
    lastQuoteTime = null;
    nextQuoteTime = null;
    lastClearPrice = null;
    lastClearTime = null;
    finalClearTime = null;
    nextClearTime = null;
    auctionID = null;
    agentID = null;
    points = null;

  }
   /** The <pointList> element of these points (Integer quantity -> QuotePoint), as one line. */
   public static String pointListString(Hashtable points)
    {
      // A throwaway Quote holding only points makes toXMLTree emit just the pointList; when points
      // is null or empty, getChild returns null.
      Quote q = new Quote();
      q.points = points;
      return XMLUtils.elementToString(q.toXMLTree().getChild("pointList"));
    }

   /**
    * Serializes a new Document wrapping a freshly built tree, using XMLOutputter's default format.
    */
   public String toXMLString(Element e)
    {
      XMLOutputter outp = new XMLOutputter();
      return(outp.outputString(new Document(toXMLTree())));
    } 

   public String toXMLString()
    {
      return(this.toXMLString(toXMLTree()));
    }
    /**
     * Adds an element only for each non-null field. Point order follows Hashtable iteration, which
     * is not defined, and prices are written with Double.toString, for example 12.5 as "12.5".
     */
    public Element toXMLTree()
      {

        Element e = new Element("Quote");

        if(lastAskPrice != null)
      	  e.addContent(
      			  new Element("lastAskPrice").setText(
      					  this.lastAskPrice.toString()));
        if(lastBidPrice != null)
       	  e.addContent(
       			  new Element("lastBidPrice").setText(
       					  this.lastBidPrice.toString()));
        if(lastQuoteTime != null)
          e.addContent(
        		  new Element("lastQuoteTime").setText(
        				  this.lastQuoteTime.toString()));
        if (nextQuoteTime != null)
            e.addContent(
          		  new Element("nextQuoteTime").setText(
          				  this.nextQuoteTime.toString()));
        if (finalClearTime != null)
        e.addContent(
          		  new Element("finalClearTime").setText(
          				  this.finalClearTime.toString()));
        if (nextClearTime != null)
            e.addContent(
              		  new Element("nextClearTime").setText(
              				  this.nextClearTime.toString()));
        if (lastClearPrice != null)
            e.addContent(
                    new Element("lastClearPrice").setText(
                            this.lastClearPrice.toString()));
        if (lastClearTime != null)
            e.addContent(
                    new Element("lastClearTime").setText(
                      this.lastClearTime.toString()));
        if (as != null)
      	  e.addContent(
                    new Element("auctionStatus").setText(
                        this.as.toString()));

        if (hqw != null)
            e.addContent(
                    new Element("hypotheticalQuantityWon").setText(
                        this.hqw.toString()));
        if(auctionID != null)
          e.addContent(
        		  new Element("auctionID").setText(
        				  this.auctionID.toString()));
        if(agentID != null)
          e.addContent(
        		  new Element("agentID").setText(
        				  this.agentID.toString()));
        if(points != null && points.size() > 0)
        {
          Element pl = new Element("pointList");
          for( Iterator i = points.entrySet().iterator(); i.hasNext(); ) {
        	  Map.Entry me = (Map.Entry)i.next();
                Element temp = new Element("point");
                temp.addContent(new Element("quantity").setText(((Integer)me.getKey()).toString()));
                // A side equal to -1 means no price and is omitted, so parsing the output gives -1
                // again.
                if(((QuotePoint)(me.getValue())).bidprice.compareTo(new Price(-1)) != 0)
                  	temp.addContent(
                  			new Element("bid").setText(
                  					((QuotePoint)me.getValue()).bidprice.toDouble().toString()));
                  if(((QuotePoint)(me.getValue())).askprice.compareTo(new Price(-1)) != 0)
                    temp.addContent(
                    		new Element("ask").setText(
                    				((QuotePoint)me.getValue()).askprice.toDouble().toString()));
                  pl.addContent(temp);
          }        		      

          e.addContent(pl);

        }

        return(e);
      }
  
      
    private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
      //perform the default serialization for all non-transient, non-static fields
      aOutputStream.defaultWriteObject();
    }
    
 
        private void readObject(ObjectInputStream aInputStream) throws Exception {
           //always perform the default de-serialization first
           aInputStream.defaultReadObject();
         }     
}
