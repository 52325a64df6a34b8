/*
 * Builds a one-offer XML offer set by string concatenation, with a single attribute of ID 500
 * whose value is the point 7. It parses that text with SAXBuilder into an OfferSet and prints both
 * the input and the parsed result.
 */
package ab3d.auction.multiAttribute;

import java.io.CharArrayReader;
import java.util.ArrayList;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

public class testOfferSet {
    public static String osStringStart =
	"<OS>" +
	"<O PQ='((1 5))'>";
    public static String osStringEnd = 
	"</O>" +
	"</OS>";
    String rangeStr = "<RANGE></RANGE>";
    String ptStr = "<VALUE></VALUE>";
    String enumStr = "<VALUES></VALUES>";
    EnumeratedValue ev = new EnumeratedValue(new ArrayList());
    public static PointValue pv = new PointValue(new Integer(7), 1);
    public static String A1Str = 
	"<A ID='500' T='1'>" +
	    pv.toXMLString() +
	"</A>";
    /**
     * Static initializers run in textual order, so pv and A1Str are already set when this
     * concatenation reads them.
     */
    public static String osString = osStringStart + A1Str + osStringEnd;

    public static void main(String[] args) {
	System.out.println(osString);
	try {
	    SAXBuilder builder = new SAXBuilder();
	    Document doc = builder.build(new CharArrayReader(osString.toCharArray()));
	    OfferSet os = new OfferSet(doc.getRootElement());
	    System.out.println(os.toString());
	} catch (Exception e) {
	    e.printStackTrace();
	    System.out.println("whoops");
	}
    }

}
