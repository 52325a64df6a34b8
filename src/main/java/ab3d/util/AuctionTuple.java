package ab3d.util;

import java.io.CharArrayReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/************************************************************************** \n
 * The auction tuple structure as defined in the TAC specs\n
 **************************************************************************
 */

public class AuctionTuple
{

    //==================================================================
    // CONSTRUCTORS
    //==================================================================

    /**
     * Constructor.\n
     *
     * Given a string of xml to parse, construct an AuctionTuple
     *
     * @param msg_string the string of xml that we're going to build an xml tuple from
     * @exception InvalidXMLException thrown if a parsing error exists
     */
    public AuctionTuple(String msg_string) throws InvalidXMLException
    {
        // id stays null when the message has no ID child.
        setMembersNull();

        try
        {
            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities in incoming messages
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            doc = builder.build( new CharArrayReader( msg_string.toCharArray() ) );
            // The root element's name is not checked, so any root with an ID child fills id.
            readXMLFields(doc.getRootElement());
        }
        catch(Exception e)
        {
            // Every failure becomes an InvalidXMLException with no cause attached, including a
            // null msg_string, a parse error or a bad number. The printed trace is the only
            // detail.
            e.printStackTrace();
            throw new InvalidXMLException();
        }

    }

    //==================================================================
    // METHODS
    //==================================================================

    /**
     * Initialize the members of this class to null\n
     *
     * Explicit initialization of this instance to null values.
     */
    private void setMembersNull()
    {
        id = null;
    }

    /**
     * convert to an XML string\n
     *
     * @param root_element unused
     * @return the xml string comprising this command
     */
    public String toXMLString(Element root_element)
    {
        XMLOutputter outp = new XMLOutputter();
        return outp.outputString( new Document( toXMLTree() ) );
    }

    //==================================================================
    // UTIL METHODS
    //==================================================================
    /**
     * Utility Methods\n
     *
     * Methods used to parse and build the AuctionTuple from xml
     *
     * @param root - the element that we wish to scan through and retrieve values for the
     *               fields of this auction tuple
     * @exception InvalidXMLException thrown when a value cannot be converted to a number
     */
    private void readXMLFields(Element root) throws InvalidXMLException
    {
        try
        {
            String temp;
            // Integer parsing rejects surrounding whitespace, so <ID> 5</ID> fails here and is
            // reported as InvalidXMLException.
            if((temp = root.getChildText("ID")) != null)                         id = new Integer(temp);

        }
        catch(NumberFormatException e)
        {
            throw new InvalidXMLException();
        }
    }

    /**
     * build an element tree from ourself\n
     *
     * @return an XML representation of this AuctionTuple
     */
    public Element toXMLTree()
    {
        Element e = new Element("AuctionTuple");
        // A null id writes an empty <AuctionTuple/> element.
        if(id != null) e.addContent( new Element("ID").setText(id.toString()) );
        return e;
    }


    //==================================================================
    // ACCESSOR METHODS
    //==================================================================

    /**< id of this auction */
    public Integer id;

    /**< Document parsed from the xml string */
    public Document doc;
}
