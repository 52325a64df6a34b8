package ab3d.auction;

import ab3d.util.Log;

import java.io.CharArrayReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * An auction script: a <defauction> element whose <trigger> children (a <when> clause of
 * predicates joined by AND, and <action> elements) drive the auction, and whose other children
 * are parameters named as the fields of AuctionConfig, e.g. <matching_fn>earliest</matching_fn>.
 * An <attributeDefs> child is left to MAAucScript.
 */
public class AucScript
{
    protected Log log;
    protected int aucID;
    public Document doc;
    public AuctionConfig config;
    /** Trigger */
    public Vector triggers = new Vector();

    public AucScript(Log l, String inputString, int aucID) throws IllegalAuctionParametersException
    {
        log = l;
        this.aucID = aucID;
        Hashtable params = new Hashtable();
        try {
            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            doc = builder.build(new CharArrayReader(inputString.toCharArray()));
            for (Iterator it = doc.getRootElement().getChildren().iterator(); it.hasNext();) {
                Element e = (Element)it.next();
                if (e.getName().equals("trigger"))
                    triggers.add(new Trigger(e));
                else if (!e.getName().equals("attributeDefs"))
                    params.put(e.getName(), e.getText());
            }
        } catch (Exception e) {
            throw new IllegalAuctionParametersException("AucScript: " + e);
        }
        config = new AuctionConfig(params);
        for (int i = 0; i < triggers.size(); i++) {
            Trigger t = (Trigger)triggers.get(i);
            try {
                t.validate();
                t.validateActions(config);
            } catch (InvalidTriggerException e) {
                throw new IllegalAuctionParametersException("AucScript: " + e);
            }
        }
    }

    protected void log(int level, String s)
    {
        s = aucID + "," + "AucScript::" + s;
        if (log == null)
            System.out.println(level + "|a|" + s);
        else
            log.log(level, "a", s);
    }
}
