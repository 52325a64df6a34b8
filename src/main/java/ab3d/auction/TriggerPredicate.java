/*
 * Links a parsed predicate to its owning trigger; firing it, from the message queue or after an
 * accepted bid, makes that trigger retest its whole clause and run its actions.
 */
package ab3d.auction;

import ab3d.util.TimeStamp;

import java.lang.reflect.InvocationTargetException;

//Predicates specific to triggers
public class TriggerPredicate extends Predicate {

  Trigger trigger;
    public TriggerPredicate(String predString,Trigger t) throws Exception {
	super(predString);
	trigger=t;
    }

    public TriggerPredicate(Predicate p,Trigger t) throws InvalidMessageException {
	super(p);
	trigger=t;
    }

    public void fire(TimeStamp t, ScriptedAuction a) throws  NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {

	trigger.activate(t,a);
    }


}
