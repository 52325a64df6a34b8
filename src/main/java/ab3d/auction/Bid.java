package ab3d.auction;

import ab3d.comm.TACProtocol;
import ab3d.util.TimeStamp;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * @brief Abstract representation of bid string. This provides common
 * functionality for all bid types supported by the marketplace.
 **/

public abstract class Bid implements Serializable {
    /**
     * Streams written with a different value fail to deserialize into this class.
     */
    static final long serialVersionUID =1;
    
    public  TimeStamp timestamp;
    public  TimeStamp timeClosed;
    public  String bidString; /* the plain text bid string */
    public  String bidHash;
    public  Integer bid_id;
    public  Integer agent_id;
    public  Integer divisible; /* True if it is a divisible bid */
    public  Integer expireTime;	/* time until bid expires */
    public  Integer expireMode;
    public Integer procState;
    public Integer rejectReason;
    public String type;
    /**
     * setMembersNull never resets this field, and the XML read and write never include it.
     */
    public int auction_id=0;

    public Bid(){ // empty constructor
        setMembersNull();
    }


    /**
     * Contructor from XML string
     * @param xml The raw string with XML bid data
     * @throws BadBidStringException Thrown when the string does not contain a valid bid
     **/

    public Bid(String xml) throws BadBidStringException {// constructor from XML string
        setMembersNull();
        try{
            SAXBuilder builder = new SAXBuilder();
            // Any DOCTYPE or entity reference resolves to empty input rather than fetching a file
            // or URL.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // A null xml throws here; the catch below turns that into BadBidStringException.
            Document doc = builder.build(new CharArrayReader(xml.toCharArray()));
            readXMLFields(doc.getRootElement());
        }
        catch(Exception e){
            // Only this constructor prints the trace. The Element constructor wraps the exception
            // without printing.
            e.printStackTrace();
            throw new BadBidStringException(e.toString());
        }
    }

    /**
     * Contructor from XML tree
     * @param root_element The pointer to the root of the Bid XML tree
     * @throws BadBidStringException Thrown when the string does not specify a valid bid
     **/

    public Bid(Element root_element) throws BadBidStringException {// constructor from JDOM tree
        setMembersNull();
        try{
            readXMLFields(root_element);
        }
        catch(Exception e){
            throw new BadBidStringException(e.toString());
        }
    }

    /**
     * Clears every optional field except agent_id and auction_id.
     */
    private void setMembersNull(){
        timestamp = null;
        bidString = null;
        bidHash = null;
        bid_id = null;
        timeClosed = null;
        procState = null;
        divisible = null;
        expireTime = null;
        expireMode = null;
        rejectReason = null;
        type = null;
    }

    /**
     * Read the XMLized bid into the member data values
     **/

    public void readXMLFields( Element root_element) throws BadBidStringException {
        String temp;
        // Absent elements leave their field null. A numeric element whose text is not an integer
        // makes the whole read fail with BadBidStringException.
        bidString = root_element.getChildTextTrim("bidString");
        bidHash = root_element.getChildTextTrim("bidHash");
        try{
        if ((temp= root_element.getChildTextTrim("bidID")) !=null)
            bid_id= new Integer(temp);
        if ((temp= root_element.getChildTextTrim("agentID")) !=null)
            agent_id= new Integer(temp);
        if ((temp= root_element.getChildTextTrim("timeProcessed")) !=null)
            timestamp= new TimeStamp(temp);
        if ((temp= root_element.getChildTextTrim("timeClosed")) !=null)
            timeClosed= new TimeStamp(temp);
        if ((temp= root_element.getChildTextTrim("processingState")) !=null)
            procState= new Integer(temp);
        if ((temp= root_element.getChildTextTrim("divisible")) !=null)
            divisible= new Integer(temp);
        if ((temp= root_element.getChildTextTrim("expireTime")) !=null)
            expireTime= new Integer(temp);
        if ((temp= root_element.getChildTextTrim("expireMode")) !=null)
            expireMode= new Integer(temp);
        if ((temp= root_element.getChildTextTrim("rejectReason")) !=null)
            rejectReason= new Integer(temp);
        if ((temp= root_element.getChildTextTrim("type")) !=null)
            type=temp;
        // Any bidUnprocessed element, whatever its text, sets procState to 0. It comes last, so it
        // overrides processingState.
        if ((temp= root_element.getChildTextTrim("bidUnprocessed")) !=null)
            procState =new Integer(TACProtocol.PS_UNPROCESSED);
        }
        catch(Exception e){
            throw new BadBidStringException(e.toString());
        }
    }

    /**
     * Contructor from message
     * @param message A message received from an agent
     * @throws BadBidStringException Thrown when the string does not specify a valid bid
     */
	public Bid(Message message) throws BadBidStringException {
		// Unlike the other constructors, this one reads from the message document rather than a
		// Bid tree, and it requires its fields to be present.
		if(message == null){
			throw new BadBidStringException("null message");
		}
		timestamp = message.timestamp;
		bid_id= new Integer(message.message_id);
        bidHash = null;
		agent_id= new Integer(message.agent_id);
		if(message.doc == null){
			throw new BadBidStringException("null doc");
		}
		Element root = message.doc.getRootElement();
		 try{
             // These use untrimmed text, so whitespace around expireMode, expireTime or divisible
             // fails the integer parse. A missing element also fails, since new Integer(null)
             // throws.
             bidString = root.getChildText("bidString");
             expireMode = new Integer(root.getChildText("expireMode"));
             expireTime= new Integer(root.getChildText("expireTime"));
             divisible = new Integer(root.getChildText("divisible"));
             // The agentID element replaces message.agent_id set above. If the element is missing,
             // the bid is rejected.
             agent_id= new Integer(root.getChildTextTrim("agentID"));
             if(root.getChildTextTrim("type")!=null)
                 type = root.getChildTextTrim("type");
             // Only a replaceBid message carries a bidHash; other messages leave it null.
             if(root.getName().equals("replaceBid"))
                 bidHash = root.getChildTextTrim("bidHash");
         }
		 catch(Exception e){
			throw new BadBidStringException(e.toString());
		}
	}

    /**
     * Accesor to get bidHash
     */
    public String getBidHash(){
        return bidHash;
    }

    /**
     * Returns the bid formatted as an XML string
     * @return The bid as a string
     */

    public String toXMLString(){
        XMLOutputter outp = new XMLOutputter();
        return outp.outputString(this.toXMLTree());
    }

    /**
     * Converts the bid into an XML tree.
     * @return The pointer to the XML tree representing this bid
     */

    public Element toXMLTree(){  //convert the bidstring into xml format
        // Tag names match those readXMLFields reads, and null fields are omitted. auction_id is
        // never written.
        Element e = new Element("Bid");
        if(bid_id!= null)
            e.addContent(new Element("bidID").setText(bid_id.toString()));
        if(agent_id!= null)
            e.addContent(new Element("agentID").setText(agent_id.toString()));
        if(bidString!= null)
            e.addContent(new Element("bidString").setText(bidString));
        if(bidHash!= null)
            e.addContent(new Element("bidHash").setText(bidHash));
        if(timestamp!= null)
            e.addContent(new Element("timeProcessed").setText(timestamp.toString()));
        if(timeClosed!= null)
            e.addContent(new Element("timeClosed").setText(timeClosed.toString()));
        if(procState != null)
            e.addContent(new Element("processingState").setText(procState.toString()));
        if(divisible != null)
            e.addContent(new Element("divisible").setText(divisible.toString()));
         if(expireTime != null)
            e.addContent(new Element("expireTime").setText(expireTime.toString()));
         if(expireMode!=null)
            e.addContent(new Element("expireMode").setText(expireMode.toString()));
        if(rejectReason!=null)
            e.addContent(new Element("rejectReason").setText(rejectReason.toString()));
        if(type!=null)
            e.addContent(new Element("type").setText(type));
        return e;
    }

	public String getBidString(){
		return bidString;
	}
	public TimeStamp getTimeStamp(){
		return timestamp;
	}
	/**
	 * Throws NullPointerException if agent_id was never set.
	 */
	public int getAgentID(){
		return agent_id.intValue();
	}
    public void setAgentID(int id){
		agent_id = new Integer(id);
	}
	/**
	 * Throws NullPointerException if bid_id was never set.
	 */
	public int getBidID(){
		return bid_id.intValue();
	}

    /**
     * Abstract method that compares two bids
     * @param b The bid to compare
     * @return The result of the comparison. Returns -1 if b dominates,1 if the current bid
     * dominates and 0 if they have equal values.
     */
    public abstract int bDominates(Bid b);

    /**
     * Abstract method that compares two bids
     * @param b The bid to compare
     * @return The result of the comparison. Returns -1 if b dominates,1 if the current bid
     * dominates and 0 if they have equal values.
     */
    public abstract int sDominates(Bid b);

    /**
     * Creates a new bid by subtracting the specified quantity from the current bid
     * @param quantity The amount of the bid to remove
     * @return The new bid
     */

	public abstract Bid netOffer(Bid bid, int quantity);

    /**
     * Allows one bid to check if it contains sub-bids from another source
     * @param b The bid whose contents will be searched
     * @return True if all of the contents of b are contained here
     */
	public abstract boolean contains(Bid b);

    /**
     * Does this bid contain any sell offers?
     */
	public abstract boolean containsSellOffers();

    /**
     * Does this bid contain any buy offers?
     */
	public abstract boolean containsBuyOffers();

    //Strip away agent info and get just the curve information
    /**
     * Formats the bid for output into the active region
     * @return String representing this bid that is suitable for active bid region
     */
	public abstract String activeBidString();

    //Strip away agent info and get just the curve information
    /**
     * Formats the bid for output into the quote region
     * @return String representing this bid that is suitable for quote region
     */
	public abstract String quoteString();
	
	//returns this bid as an XML Element with a <bidString> tag
    /**
     * Converts the bid to XML format with bidString component
     * @return The bid as an XML element
     */
	public abstract Element getXMLBidString();
    
    //returns this bid as an XML Element with a <bidHash> tag
    /**
     * Converts the bid to XML format with bidHash component
     * @return The bid as an XML element
     */
	public abstract Element getXMLBidHash();

        // method for writing a Bid object to an output stream.
    private void writeObject(ObjectOutputStream aOutputStream) throws java.io.IOException {
      aOutputStream.defaultWriteObject();
    }

    // method for reading a Bid object from an input stream.
    private void readObject(ObjectInputStream aInputStream) throws
            Exception {
      aInputStream.defaultReadObject();
    }

};
