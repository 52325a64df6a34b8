/*
 * Builds auction messages from XML text or from a timestamp alone, and orders them in time. Parsed
 * messages keep their JDOM document and take their id, agent and type from it. compareTo sorts by
 * timestamp first. On a tie it uses message ids only when both objects share a runtime class, and
 * then it places Predicates after other messages. earliest and latest pick between two messages by
 * that order and accept null on either side.
 */
package ab3d.auction;

import ab3d.util.TimeStamp;

import java.io.CharArrayReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class Message implements Comparable {
  public int message_id, msg_type, agent_id;
  public TimeStamp timestamp;
  public Document doc;

  public static final int MTYPE_UNKNOWN = -1;
  public static final int MTYPE_BID = 0;
  public static final int MTYPE_QUERY = 1;
  public static final int MTYPE_PREDICATE = 3;

  /**
   * Any parse failure or missing numeric child is wrapped in a bare InvalidMessageException. A
   * missing child gives null to parseInt, which throws NumberFormatException.
   */
  public Message(String msg_string) throws InvalidMessageException {
    // create a auction message from a String
    // throws a exception when the string cannot be parsed
    try {
      SAXBuilder builder = new SAXBuilder();
      // do not resolve external entities or DTDs
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

      // create a new xml document from the string
      doc = builder.build(new CharArrayReader(msg_string.toCharArray()));

      Element root_element = doc.getRootElement();
      String root_name = root_element.getName();
      // parse xml elements
      if (root_name.equals("submitEvent")) {
          // A submitEvent needs a numeric TimeStamp, and its agent_id keeps the default 0.
          message_id = 0;
          timestamp = new TimeStamp(Long.parseLong(root_element.getChildTextTrim("TimeStamp")));
          msg_type = MTYPE_UNKNOWN;
      }
      else {
        agent_id = Integer.parseInt(root_element.getChildTextTrim("agentID"));
        timestamp = null;
        String timestr;
        // If TimeStamp is missing, the message falls back to new TimeStamp(), whatever that
        // default value is.
        if ((timestr = root_element.getChildTextTrim("TimeStamp")) != null)
          timestamp = new TimeStamp(timestr);
        else
          timestamp = new TimeStamp();
        message_id = Integer.parseInt(root_element.getChildTextTrim("messageID"));
        
        if (root_name.equals("submitBid") || root_name.equals("replaceBid")) {
          msg_type = MTYPE_BID;
        }
        else if (root_name.equals("submitQuery")) {
          msg_type = MTYPE_QUERY;
        }
        else {
          // Any other root, such as a submitPredicate, is parsed but gets the unknown type, which
          // MessageQueue.enqueue rejects.
          msg_type = MTYPE_UNKNOWN;
        }
      }      
    } catch (Exception e) {
      e.printStackTrace();
      throw new InvalidMessageException();
    }
  }

  public Message(TimeStamp d) {
    timestamp = d;
    message_id = -1;
    agent_id = 0;
    doc = null;
    msg_type = MTYPE_PREDICATE;      
  }

  /**
   * msg_type is not set here, so it stays 0, the same value as MTYPE_BID.
   */
  public Message() {
    timestamp = new TimeStamp();
    message_id = -1;
    agent_id = 0;
    doc = null;
  }


/******************** Metodos ************************/
  // Accessor methods
  public int getID() { return message_id; }
  public TimeStamp getTimeStamp() { return timestamp; }
  public Document getDocument() { return doc; }
  public int getType() { return msg_type; }

  public int compareTo(Object other) {
    String thisClass = this.getClass().getName();
    String otherClass = other.getClass().getName();
    Message other_msg = (Message) other;

    int diff = this.timestamp.compareTo(other_msg.timestamp);

    // Ids break ties only within one runtime class. A Message and a Predicate with equal
    // timestamps go straight to the Predicate rule below.
    if (diff == 0 && thisClass == otherClass) {
      diff = new Integer(message_id).compareTo(new Integer(other_msg.message_id));
    }

    if (diff == 0) {
      // on ties, Predicates (trigger predicates too) sort after other messages
      if (this instanceof Predicate
	  && !(other instanceof Predicate)) {
	diff = 1;
      }
      if (!(this instanceof Predicate)
	  && other instanceof Predicate) {
	diff = -1;
      }
    }

    return diff;
  }

  public static Message earliest(Message M1, Message M2) {
    if (M1 == null) {
      return M2;
    } else {
      if (M2 == null) {
	return M1;
      } else {
	// On a tie, where compareTo returns 0, M2 is returned. latest below also returns M2 on a tie.
	return M1.compareTo(M2) < 0 ? M1 : M2;
      }
    }
  }

  public static Message latest(Message M1, Message M2) {
    if (M1 == null) {
      return M2;
    } else {
      if (M2 == null) {
	return M1;
      } else {
	return M1.compareTo(M2) > 0 ? M1 : M2;
      }
    }
  }
}
