package ab3d.util;

import java.io.CharArrayReader;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/************************************************************************** \n
 * The structure to hold the ids of the current game\n
 **************************************************************************
 */

public class GameAuctionIDs
   {

      //==================================================================
      // CONSTRUCTORS
      //==================================================================

      /**
       * Constructor.\n
       *
       * Default constructor.
       */
      public GameAuctionIDs()
         {
            // auctionIDs stays null until the first addTACAuctionTuple, so a fresh object writes
            // no auctionIDs element.
            setMembersNull();
         }

      /**
       * setStartTime\n
       *
       * Sets the start time
       *
       * @param ts start time
       */
      public void setStartTime(TimeStamp ts)
         {
            startTime = ts;
         }

      /**
       * addTACAuctionTuple\n
       *
       * Add an auction tuple to the vector of auction ids in this game 
       *
       * @param cat category of the auction
       * @param type type of auction
       * @param day which business day of the week.
       * @param id auction id assigned to this auction
       */
      public void addTACAuctionTuple(String cat, int type, int day, int id)
         {
            // Created on the first add. Entries keep insertion order, and toXMLTree writes them in
            // that order.
            if(auctionIDs == null)
               auctionIDs = new Vector();
               
            auctionIDs.add(new TACAuctionTuple(cat, type, day, id));
         }

      /**
       * Constructor.\n
       *
       * Given a string of xml to parse, construct a GameAuctionIDs
       *
       * @param msg_string the string of xml that we're going to build from
       * @exception InvalidXMLException thrown if a parsing error exists
       */
      public GameAuctionIDs(String msg_string) throws InvalidXMLException
         {
            setMembersNull();

            try
               {
                  SAXBuilder builder = new SAXBuilder();
                  // do not resolve external entities in incoming messages
                  builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                  builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                  doc = builder.build( new CharArrayReader( msg_string.toCharArray() ) );
                  // The root name is not checked. The testXML sample has root getGameAuctionIDs
                  // and a commandStatus child, which is ignored. toXMLTree writes root
                  // GameAuctionIDs, so a round trip changes the root name.
                  readXMLFields(doc.getRootElement());
               }
            catch(Exception e)
               {
                  // Any failure, including a null msg_string, ends here as InvalidXMLException
                  // with no cause. The printed trace is the only detail.
                  e.printStackTrace();
                  throw new InvalidXMLException();
               }

         }

      /**
       * Constructor - from an XML element
       *
       * Given an element to parse, construct a GameAuctionIDs
       *
       * @param root_element the root element we're going to build from
       * @exception InvalidXMLException thrown if a parsing error exists
       */
      public GameAuctionIDs(Element root_element) throws InvalidXMLException
         {
            setMembersNull();

            try
               {
                  readXMLFields(root_element);
               }
            catch(Exception e)
               {
                  // Anything thrown while parsing TimeStamp or TACAuctionTuple values also ends as
                  // InvalidXMLException here.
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
       * Methods used to parse and build the GameAuctionIDs from xml
       *
       * @param root - the element that we wish to scan through and retrieve values for the
       *               fields of this structure
       * @exception InvalidXMLException thrown when a value cannot be converted to a number
       */
      private void readXMLFields(Element root) throws InvalidXMLException
         {
            try
               {
                  String temps;

                  // startTime stays null when the element is absent.
                  if((temps = root.getChildText("startTime")) != null)
                     startTime = new TimeStamp(temps);

                  Element temp;

                  // auctionIDs is set only when both the auctionIDs element and its list child
                  // exist. Otherwise it stays null.
                  if((temp = root.getChild("auctionIDs")) != null)
                     if((temp = temp.getChild("list")) != null)
                        {
                           // An empty list still gives an empty Vector, not null, so writing it
                           // back produces an empty list element.
                           auctionIDs = new Vector();
                           // Every child of list is treated as a TACAuctionTuple, whatever its
                           // element name.
                           List xmltuples = temp.getChildren();
                           Iterator i = xmltuples.iterator();

                           while(i.hasNext())
                              auctionIDs.add(new TACAuctionTuple((Element)i.next()));
                        }
               }
            catch(NumberFormatException e)
               {
                  // Only NumberFormatException is converted here. Other exceptions reach the
                  // constructors, which convert them too.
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
            startTime = null;
            auctionIDs = null;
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
      * @return an XML representation of this GameAuctionIDs
      */
      public Element toXMLTree()
         {
            Element root, elem;

            elem = root = new Element("GameAuctionIDs");

            if(startTime != null) elem.addContent(new Element("startTime").setText(startTime.toString()));
                        
            // A non-null but empty vector still writes <auctionIDs><list/></auctionIDs>.
            if(auctionIDs != null)
               {
                  Element child;

                  elem.addContent(child = new Element("auctionIDs"));
                  elem = child;
                  elem.addContent(child = new Element("list"));
                  elem = child;

                  Enumeration e = auctionIDs.elements();

                  while(e.hasMoreElements())
                     {
                        // auctionIDs is public, so anything may be stored in it. Every element
                        // must be a TACAuctionTuple or this cast throws ClassCastException.
                        TACAuctionTuple at = (TACAuctionTuple)e.nextElement();
                        elem.addContent(at.toXMLTree());
                     }
               }

            return root;
         }

      //==================================================================
      // ACCESSOR METHODS
      //==================================================================

      /**
       * a list of auction ids for this game 
       */
      public Vector auctionIDs;

      /**
       * starting time\n
       */
      public TimeStamp startTime;
      
      /**
       * Document parsed from the xml string\n
       */
      public Document doc;

      /**
       * Sample XML
       */
      public static final String testXML = "<getGameAuctionIDs><startTime>1027384800</startTime><auctionIDs><list><TACAuctionTuple><category>flight</category><type>1</type><day>1</day><ID>111581</ID></TACAuctionTuple><TACAuctionTuple><category>flight</category><type>1</type><day>2</day><ID>111582</ID></TACAuctionTuple><TACAuctionTuple><category>flight</category><type>1</type><day>3</day><ID>111583</ID></TACAuctionTuple><TACAuctionTuple><category>flight</category><type>1</type><day>4</day><ID>111584</ID></TACAuctionTuple><TACAuctionTuple><category>flight</category><type>0</type><day>2</day><ID>111585</ID></TACAuctionTuple><TACAuctionTuple><category>flight</category><type>0</type><day>3</day><ID>111586</ID></TACAuctionTuple><TACAuctionTuple><category>flight</category><type>0</type><day>4</day><ID>111587</ID></TACAuctionTuple><TACAuctionTuple><category>flight</category><type>0</type><day>5</day><ID>111588</ID></TACAuctionTuple><TACAuctionTuple><category>hotel</category><type>0</type><day>1</day><ID>111589</ID></TACAuctionTuple><TACAuctionTuple><category>hotel</category><type>0</type><day>2</day><ID>111590</ID></TACAuctionTuple><TACAuctionTuple><category>hotel</category><type>0</type><day>3</day><ID>111591</ID></TACAuctionTuple><TACAuctionTuple><category>hotel</category><type>0</type><day>4</day><ID>111592</ID></TACAuctionTuple><TACAuctionTuple><category>hotel</category><type>1</type><day>1</day><ID>111593</ID></TACAuctionTuple><TACAuctionTuple><category>hotel</category><type>1</type><day>2</day><ID>111594</ID></TACAuctionTuple><TACAuctionTuple><category>hotel</category><type>1</type><day>3</day><ID>111595</ID></TACAuctionTuple><TACAuctionTuple><category>hotel</category><type>1</type><day>4</day><ID>111596</ID></TACAuctionTuple><TACAuctionTuple><category>entertainment</category><type>1</type><day>1</day><ID>111597</ID></TACAuctionTuple><TACAuctionTuple><category>entertainment</category><type>1</type><day>2</day><ID>111598</ID></TACAuctionTuple><TACAuctionTuple><category>entertainment</category><type>1</type><day>3</day><ID>111599</ID></TACAuctionTuple><TACAuctionTuple><category>entertainment</category><type>1</type><day>4</day><ID>111600</ID></TACAuctionTuple><TACAuctionTuple><category>entertainment</category><type>2</type><day>1</day><ID>111601</ID></TACAuctionTuple><TACAuctionTuple><category>entertainment</category><type>2</type><day>2</day><ID>111602</ID></TACAuctionTuple><TACAuctionTuple><category>entertainment</category><type>2</type><day>3</day><ID>111603</ID></TACAuctionTuple><TACAuctionTuple><category>entertainment</category><type>2</type><day>4</day><ID>111604</ID></TACAuctionTuple><TACAuctionTuple><category>entertainment</category><type>3</type><day>1</day><ID>111605</ID></TACAuctionTuple><TACAuctionTuple><category>entertainment</category><type>3</type><day>2</day><ID>111606</ID></TACAuctionTuple><TACAuctionTuple><category>entertainment</category><type>3</type><day>3</day><ID>111607</ID></TACAuctionTuple><TACAuctionTuple><category>entertainment</category><type>3</type><day>4</day><ID>111608</ID></TACAuctionTuple></list></auctionIDs><commandStatus>0</commandStatus></getGameAuctionIDs>";
   }
