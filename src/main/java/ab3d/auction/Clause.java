package ab3d.auction;

import ab3d.util.TimeStamp;

import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * @brief A bid acceptance clause is a set of predicates joined by the "AND"
 * operator
 */


public class Clause {
	
	/**
	 * Predicates are joined by AND. An empty vector makes testForTrue return true.
	 */
	Vector predicates;
	public static final boolean DEBUG = false;
    
	/**
     * Create instance with no predicates.
     */
	public Clause(){
		predicates = new Vector();
	}

    /**
     * Create a clause from the contents of a string
     * @param clauseString The string containing the predicate(s)
     * @throws Exception A predicate could not be generated from the string
     */

	public Clause(String clauseString) throws Exception {
		// The split is case-sensitive and not bounded by words, so "AND" inside a predicate also
		// splits it. Spaces around each piece are kept. Predicates built here do not get their
		// clause field set.
		String [] predStrings = clauseString.split("AND");
		predicates = new Vector();
		for(int i = 0; i < predStrings.length; i++){
			predicates.add(new Predicate(predStrings[i]));
		}
	}

    /**
     * Trigger creator
     * @param _predicates The predicates making up this clause
     */

	public Clause(Vector _predicates)
	{
		// The vector is stored, not copied. Every element must be a Predicate, or the cast throws.
		predicates=_predicates;
		Enumeration e = predicates.elements();
		while(e.hasMoreElements()){
			((Predicate)e.nextElement()).clause = this;
		}
	}


	/** This method is used to validate the predicates that make up this
	 * trigger. It should be called right after the trigger is created
	 * 
	 * @throws InvalidTriggerException
     */
	public void validatePredicates() throws InvalidTriggerException {
		Enumeration e = predicates.elements();
		while(e.hasMoreElements()){
			// Stops at the first predicate that fails, wrapping its exception text.
			try{
				Predicate p = (Predicate)e.nextElement();
				p.validate();
			}catch(Exception excpt){
				throw new InvalidTriggerException("invalid predicate "+excpt.toString());
			}
		}
	}	
	
	/** This function tests all of the predicates in this Trigger to
	 *  see if they are all true.
	 *
     *
	 * @param t The timestamp identifying the bid
	 * @param auction A pointer to the auction for which this clause is true
	 * @return true if all of the predicates evaluate true, otherwise return false.
     */
	public boolean testForTrue(TimeStamp t, ScriptedAuction auction)throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
	{
		Enumeration e = predicates.elements();
		while(e.hasMoreElements()){
			Predicate b = (Predicate)e.nextElement();
			debug("evaluating predicate: "+b.toString());
			// Stops at the first false predicate, so later ones are not evaluated. Exceptions from
			// evaluate propagate to the caller.
			if(b.evaluate(t,auction)==false){
				debug("predicate evaluated false: ");
				return false;
			}else{
				debug("predicate evaluated true");
			}
		}
		debug("returning true");

		return true;
	}


	/**
     * Debugging information is only printed if global debug variable is true
     * @param message The debugging message
     */
	public void debug(String message){
		if(DEBUG == true)
			System.out.println(message);
	}

    /**
     * Check to see if the clause is valid.
     * @throws InvalidTriggerException Thrown when the clause is invalid
     */
	public void validate()throws InvalidTriggerException {
		validatePredicates();
	}

    /**
     * Print methods on clause to standard output
     */

	public void print(){
		System.out.println("---Trigger---");
		Enumeration e = predicates.elements();
		while(e.hasMoreElements()){
		System.out.println("Predicate: "+e.nextElement().toString());
		}
	}

    /**
     * Formats a clause as a string
     * @return The string formatted clause
     */

	public String toString(){
		StringBuffer buffer = new StringBuffer("trigger: ");
		Enumeration e = predicates.elements();
		while(e.hasMoreElements()){
			buffer.append("Predicate: "+e.nextElement().toString());
		}
		return buffer.toString();
	}
	
}
