package ab3d.util;

import java.io.CharArrayReader;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/************************************************************************** \n
 * The client preference tuple as defined in the TAC specs\n
 **************************************************************************
 */

public class ClientPrefTuple
   {

      //==================================================================
      // CONSTRUCTORS
      //==================================================================

      /**
       * Constructor.\n
       *
       * Default constructor.
       */
      public ClientPrefTuple()
         {
            // All fields are null, so toXMLTree on this object writes an empty clientPrefTuple
            // element.
            setMembersNull();
         }

      /**
       * Constructor.\n
       *
       * Used to set values explicitly - e.g. non-xml.
       *
       * @param client         client id number
       * @param arrival        client arrival date
       * @param departure      client departure date
       * @param hotelPrice     client preference for hotel price
       * @param ticketPrice1   client preference for ticket 1 price
       * @param ticketPrice2   client preference for ticket 2 price
       * @param ticketPrice3   client preference for ticket 3 price
       */
      public ClientPrefTuple(int client, int arrival, int departure, float hotelPrice, float ticketPrice1, float ticketPrice2, float ticketPrice3)
         {
            this.client = new Integer(client);
            this.arrival = new Integer(arrival);
            this.departure = new Integer(departure);
            this.hotel = new Float(hotelPrice);
            // Values set this way always give a full three-entry array, which toXMLTree needs.
            ticketPref = new Float[3];
            ticketPref[0] = new Float(ticketPrice1);
            ticketPref[1] = new Float(ticketPrice2);
            ticketPref[2] = new Float(ticketPrice3);
         }

      /**
       * Constructor.\n
       *
       * Given a string of xml to parse, construct a ClientPrefTuple
       *
       * @param msg_string the string of xml that we're going to build an xml tuple from
       * @exception InvalidXMLException thrown if a parsing error exists
       */
      public ClientPrefTuple(String msg_string) throws InvalidXMLException
         {
            setMembersNull();

            try
               {
                  SAXBuilder builder = new SAXBuilder();
                  // do not resolve external entities in incoming messages
                  builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                  builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                  doc = builder.build( new CharArrayReader( msg_string.toCharArray() ) );
                  readXMLFields(doc.getRootElement());
               }
            catch(Exception e)
               {
                  e.printStackTrace();
                  throw new InvalidXMLException();
               }

         }

      /**
       * Constructor - from an XML element
       *
       * Given an element to parse, construct a ClientPrefTuple
       *
       * @param root_element the root element we're going to build an xml tuple from
       * @exception InvalidXMLException thrown if a parsing error exists
       */
      public ClientPrefTuple(Element root_element) throws InvalidXMLException
         {
            // Any exception from readXMLFields comes out as InvalidXMLException, not only a bad
            // number.
            setMembersNull();

            try
               {
                  readXMLFields(root_element);
               }
            catch(Exception e)
               {
                  e.printStackTrace();
                  throw new InvalidXMLException();
               }
         }

      //==================================================================
      // METHODS
      //==================================================================

      /**
       * Utility Methods\n
       *
       * Methods used to parse and build the ClientPrefTuple from xml
       *
       * @param root - the element that we wish to scan through and retrieve values for the
       *               fields of this tuple
       * @exception InvalidXMLException thrown when a value cannot be converted to a number
       */
      private void readXMLFields(Element root) throws InvalidXMLException
         {
            try
               {
      	          String temps;
                  // Absent children leave their field null. Integer fields reject surrounding
                  // whitespace while Float parsing ignores it, so " 3" fails for arrival but "
                  // 116" works for hotel.
                  if((temps = root.getChildText("client")) != null)                  client = new Integer(temps);
                  if((temps = root.getChildText("arrival")) != null)                 arrival = new Integer(temps);
                  if((temps = root.getChildText("departure")) != null)               departure = new Integer(temps);
                  if((temps = root.getChildText("hotel")) != null)                   hotel = new Float(temps);

                  Element temp;
                  // A ticketPreferences element without a list child leaves ticketPref null.
                  if((temp = root.getChild("ticketPreferences")) != null)
                     {
                        if((temp = temp.getChild("list")) != null)
                           {
                              // Entries are filled by position, not by the type child: in testxml,
                              // types 1, 2 and 3 land in indexes 0, 1 and 2. Fewer than three
                              // children leave the rest null, and extra children are ignored.
                              ticketPref = new Float[3];
                              Iterator i = temp.getChildren().iterator();

                              for(int j = 0; j < 3; j++)
                                 {
                                    // A child with no price element makes the Float constructor
                                    // throw. Both constructors turn that into InvalidXMLException.
                                    if(i.hasNext()) ticketPref[j] = new Float(((Element)i.next()).getChildTextTrim("price"));
                                 }
                           }
                     }
               }
            catch(NumberFormatException e)
               {
                  throw new InvalidXMLException();
               }
         }

      /**
       * Initialize the members of this class to null\n
       *
       * Explicit initialization of this instance to null values.
       */
      private void setMembersNull()
         {
            client = null;
            arrival = null;
            departure = null;
            hotel = null;
            ticketPref = null;
         }

      /**
       * convert to an XML string\n
       *
       * @return the xml string comprising this command
       */
      public String toXMLString()
         {
            XMLOutputter outp = new XMLOutputter();
            return outp.outputString( new Document( toXMLTree() ) );
         }

      /**
       * build an element tree from ourself\n
       *
      * @return an XML representation of this ClientPrefTuple
      */
      public Element toXMLTree()
         {
            Element current, root;
            current = root = new Element("clientPrefTuple");

            if(client != null) current.addContent(new Element("client").setText(client.toString()));
            if(arrival != null) current.addContent(new Element("arrival").setText(arrival.toString()));
            if(departure != null) current.addContent(new Element("departure").setText(departure.toString()));
            if(hotel != null) current.addContent(new Element("hotel").setText(hotel.toString()));

            // All three entries must be non-null here. A partly filled array from short XML throws
            // when the missing price is written.
            if(ticketPref != null)
               {
                  Element child;

                  current.addContent(child = new Element("ticketPreferences"));
                  current = child;
                  current.addContent(child = new Element("list"));
                  current = child;

                  for(int i = 0; i < 3; i++)
                     {
                        current.addContent(child = new Element("typePriceTuple"));
                        // The types are 1 to 3, as they are read.
                        child.addContent(new Element("type").setText(Integer.toString(i + 1)));
                        // Float.toString drops trailing zeros, so a price read as 194.0000 is
                        // written as 194.0.
                        child.addContent(new Element("price").setText(ticketPref[i].toString()));
                     }
               }

            return root;
         }

      //==================================================================
      // ACCESSOR METHODS
      //==================================================================

      /**
       * client number
       */
      public Integer client;

      /**
       * arrival
       */
      public Integer arrival;

      /**
       * departure
       */
      public Integer departure;

      /**
       * hotel price preference
       */
      public Float hotel;

      /**
       * array of the ticket preferences - ticket[0] is type 0, etc..
       */
      public Float ticketPref[];

      /**
       * Document parsed from the xml string
       */
      public Document doc;

      /**
       * Sample XML
       */
      public static final String testxml = "<clientPrefTuple><client>1</client><arrival>3</arrival><departure>5</departure><hotel>116.0000</hotel><ticketPreferences><list><typePriceTuple><type>1</type><price>194.0000</price></typePriceTuple><typePriceTuple><type>2</type><price>148.0000</price></typePriceTuple><typePriceTuple><type>3</type><price>94.0000</price></typePriceTuple></list></ticketPreferences></clientPrefTuple>";

   }
