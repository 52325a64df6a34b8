/*
 * Holds one script trigger: a clause of predicates parsed from a when element's text split on AND,
 * and a list of actions from its action elements. Each TriggerPredicate of the clause calls
 * activate when it fires; activate rechecks the whole clause against the auction and, if it holds,
 * runs the actions in order on that auction. Global set actions are gathered and applied to the
 * auction's config together after the other actions have run.
 */
package ab3d.auction;

import ab3d.util.TimeStamp;

import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class Trigger {

    public static final boolean DEBUG=false;

    Clause clause;

    /**
     * Trimmed, non-empty action names in script order.
     */
    String[] actions;

    Hashtable declarations;


    public Trigger(Element e) throws InvalidTriggerException, Exception {

      clause=new Clause();

	String predicateString= e.getChildTextTrim("when");

	debug("predicateString: "+predicateString);

	List actionList=e.getChildren("action");

	// A trigger needs a when text and at least one action element.
	if (predicateString==null|| actionList==null || actionList.size()==0 )
	    throw new InvalidTriggerException(e.toString());

	// The split is on the exact text AND and leaves surrounding spaces to the predicate parser; a
	// when text of 'time>10 AND validBid' gives 'time>10 ' and ' validBid'.
	String [] predStrings=predicateString.split("AND");

	for (int i=0;i<predStrings.length;i++) {
	  clause.predicates.add(new TriggerPredicate(predStrings[i],this));
	}

	String actionString="";

	Iterator iterator = actionList.iterator();

	while (iterator.hasNext()) {

	  Element e2=(Element)iterator.next();

	  // One action element can hold several actions separated by semicolons; texts 'clear' and
	  // 'quote; close' join into 'clear;quote; close;'.
	  actionString+=e2.getText() + ";";
	}

	actions = parseActions(actionString);


    }


    /**
     * Counts non-blank pieces first to size the array exactly; blanks from repeated or trailing
     * semicolons are dropped, so the joined string above yields clear, quote and close.
     */
    public String[] parseActions(String actionStr) throws InvalidTriggerException {
	int numValid=0;

	String [] tempactions=actionStr.split(";");

	for (int i=0;i<tempactions.length;i++) {
	    if (tempactions[i].trim().length()>0)
		numValid++;
	}

	if (numValid==0)
	    throw new InvalidTriggerException("no actions in trigger, action string = "+actionStr);

	String[] actions=new String[numValid];
	int next=0;

	for (int i=0;i<tempactions.length;i++) {

	    if (tempactions[i].trim().length()>0) {
		actions[next]=tempactions[i].trim();
		debug("Trigger added action:"+actions[next]);
		next++;
	    }
	}
	return actions;

    }

  public void validate() throws InvalidTriggerException {
    clause.validate();
  }


  public void validateActions (AuctionConfig config) throws InvalidTriggerException {

    for (int i=0;i<actions.length;i++) {
      validateAction(actions[i],config);
    }

  }

  public void validateAction (String act,  AuctionConfig config) throws InvalidTriggerException {

    if (act.startsWith("set")) {
      // 'setk=2' splits into 'k' and '2'; a value holding another '=' gives three parts and is
      // rejected.
      String [] declaration=act.substring(3).split("=");
      debug("validating: "+act);

      if (declaration.length!=2 || !config.validateValue(declaration[0],declaration[1])) {
	throw new InvalidTriggerException ("invalid set Trigger "+act);
      }
      debug("val/param: "+declaration[0]+","+declaration[1]);
    }
    else {
      // Any other action must equal one of ScriptedAuction.validActions exactly, including case
      // and spacing.
      for (int j=0;j<ScriptedAuction.validActions.length;j++) {
	if (act.equals(ScriptedAuction.validActions[j]))
	  return;
      }
      throw new InvalidTriggerException ("invalid action: "+act);
    }
  }



    public void debug(String s) {
	if (DEBUG)
	    System.out.println(s);
    }






    public void activate(TimeStamp t,ScriptedAuction auction) throws  IllegalAccessException, InstantiationException,  InvocationTargetException, NoSuchMethodException{

	  Hashtable newValues=new Hashtable();

	debug("activate, actions . . . ");

	for (int i=0;i<actions.length;i++) {
	  debug("action: "+actions[i]);
	}

	// Any predicate of the clause may call this, so the whole clause is retested here; if it
	// fails, no action runs.
	if (!clause.testForTrue(t,auction)) {
	  debug("returned false?");
	    return;
	}

	debug("action length: "+actions.length);

	for (int i=0;i<actions.length;i++) {

	  debug("Activating action: "+actions[i]+" Time: "+t.toString());

	  if (actions[i].equals("clear")) {
	    auction.clear(t);
	  }
	  else if (actions[i].equals("quote")) {
	    auction.quote(t);
	  }
	  else if (actions[i].equals("close")) {
	    auction.close(t);
	  }
	  else if (actions[i].equals("shutdown")) {
	    auction.shutdown();
	  }
	  else if (actions[i].equals("flushBids")) {
	    auction.orderbook.reset();
	  }
	  else if (actions[i].equals("trigger")) {
	    //no-op
	  }
	  else if (actions[i].startsWith("set")) {

	    String[] declaration=actions[i].substring(3).split("=");
	    int ind;


	    // A left side like 'name(3)' is read as attribute name of agent 3.
	    if ((ind=declaration[0].indexOf(")"))!=-1) { //this is a function (attribute) value call
	      String[] attributes=declaration[0].substring(0,ind).split("\\(");
	      Integer agentid = new Integer(attributes[1]);

	      if (auction.config.directory.exists(agentid)) {
		if (auction.config.directory.getAttribute(agentid, attributes[0])!=null) {
		  throw new NoSuchMethodException("not implemented");
		}
	      }

	    }
	    else { //global value override
	      // Overrides are only collected here; a later set of the same key replaces an earlier
	      // one.
	      newValues.put(declaration[0].trim(),declaration[1].trim());
	    }
	  }

	  else {
					    debug("invalid trigger action");
	  }
	}

	// Applied after the loop, so a clear or quote in the same trigger runs under the old config
	// whatever the action order; errors are printed and not passed on.
	if (newValues.size()>0) {

	  try {
	    auction.config.validateValues(newValues);
	    auction.config.setupDirectory(null);
	  }
	  catch (Exception e) {
	    e.printStackTrace();
	  }

	}
    }



    public void print() {
	System.out.println("---Trigger---");

	Enumeration e=clause.predicates.elements();

	while (e.hasMoreElements())
	    System.out.println("Predicate: "+e.nextElement().toString());

	for (int i=0;i<actions.length;i++)
	    System.out.println("Action: "+actions[i]);
    }

    /**
     * Predicates and actions are appended with no separators between them.
     */
    public String toString() {
	StringBuffer buffer=new StringBuffer("trigger: ");

	Enumeration e=clause.predicates.elements();

	while (e.hasMoreElements())
	    buffer.append("Predicate: "+e.nextElement().toString());


	for (int i=0;i<actions.length;i++)
	  buffer.append("Action: "+actions[i]);

	return buffer.toString();
    }

}
