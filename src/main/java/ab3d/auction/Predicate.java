/*
 * Parses a trigger condition, such as a ScriptedAuction field or the current time compared with
 * another field or a constant plus a signed offset, sorts it into one of the type codes, and tests
 * it against an auction. The constructor splits the text with a regex into param1, compOp, param2,
 * sumOp and offset. validate then rewrites these into a normal form, looks up the named operands
 * as public fields of ScriptedAuction by reflection, parses the numeric offset and sets the
 * inherited timestamp. evaluate needs that prior validate: it branches on type, reads the fields
 * from the auction and hands both values to compare.
 */
package ab3d.auction;

import ab3d.util.TimeStamp;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Predicate extends Message {
	/**
	 * validate picks a code between CODE_MIN and CODE_MAX and evaluate branches on it; INVALID
	 * lies outside that range.
	 */
	public static final int CODE_MIN = 0,
        START_TIME_PRED = 0, QUOTE_TIME_PRED=1,  CLEAR_TIME_PRED=2, BID_TIME_PRED=3, BOOL_PRED=4, COMP__COMP_PRED=5,COMP_INT_PRED=6,
        CODE_MAX = 6, INVALID = -1;
	public Clause clause;
	public static boolean DEBUG=false;
	
	/**
	 * param1 and param2 hold the operands as written, and validate may rewrite them; for example,
	 * a constant param2 moves into offset and param2 becomes null or gameStartTime.
	 */
	String param1;
	String param2;
	String compOp; 
	String sumOp;
	/**
	 * offset is the unsigned number text and sumOp its sign; offSet below is their parsed signed
	 * sum, and f1/f2 are the ScriptedAuction fields resolved for the left and right operands.
	 */
	String offset;
	Field f1,f2;
	double offSet;
	/**
	 * This is 0, which equals START_TIME_PRED, until validate assigns a code.
	 */
	int type;
	public Predicate(String predString) throws Exception {
        Matcher match;
		debug("predString: " + predString);
		// The general form rejects brackets in param1, so name(argument) text falls through to the
		// bidder pattern, and only a whole-string match counts.
		match = parsePredicate(predString);
		if (match.matches()) {
			param1 = match.group(1);
			param2 = match.group(3);
			compOp = match.group(2);
			sumOp = match.group(4);
			offset = match.group(5);
			
			try {
                // Any failure here, such as a right operand after time that names no
                // ScriptedAuction field, is printed and replaced by InvalidMessageException.
                validate();
            } catch (Exception e) {
				e.printStackTrace();
				throw new InvalidMessageException("error creating Predicate from Predicate");
			}
			debug("predicate created: " + param1 + compOp + param2 + sumOp + offset);
        } else {
			// Bidder predicates skip validate, so f1, f2, offSet and type keep their defaults.
			match = parseBidderPredicate(predString);
			if (!match.matches()) throw new Exception("invalid Predicate String");
			// groups are name, argument, operator, right, sign and offset
			param1 = match.group(1) + "(" + match.group(2) + ")";
			compOp = match.group(3);
			param2 = match.group(4);
			sumOp = match.group(5);
			offset = match.group(6);
		}
		msg_type = MTYPE_PREDICATE;
    }

    /**
     * Because the trailing groups repeat with *, each group keeps its last capture; "time >=
     * lastQuoteTime + 5" gives time, >=, lastQuoteTime, + and 5, and "closed" leaves groups 2 to 5
     * null. param2 stops only at whitespace or <=>, so a sign written without spaces stays inside
     * param2.
     */
    private Matcher parsePredicate(String predString)
    {
        //yes this looks nasty but RegEx's are brutal.
        //This routine accepts any string (no spaces, no comparison signs or brackets) for param1,
        //optionally followed by a compOp, param2 and a +/- offset
        Pattern predicatepat = Pattern.compile("^\\s*([\\S&&[^<=>\\(\\)]]+)\\s*(?:(<=|=|<|>|>=|=>|=<)\\s*([\\S&&[^<=>]]+)\\s*(?:(\\+|\\-)\\s*(\\S+)\\s*)*)*$"); // groups are (left_param compOP right_param sumOp offset)

        Matcher match = predicatepat.matcher(predString.trim());
        return match;
    }
/**
 * Name and argument may contain letters only; the rest of the pattern mirrors parsePredicate.
 */
private Matcher parseBidderPredicate(String predString)
 {
        Pattern predicatepat = Pattern.compile("^\\s*([[a-z][A-Z]]+)\\s*\\(([[a-z][A-Z]]+)\\)\\s*(?:(<=|=|<|>|>=|=>|=<)\\s*([\\S&&[^<=>]]+)\\s*(?:(\\+|\\-)\\s*(\\S+)\\s*)*)*$"); // groups are (name argument compOP right_param sumOp offset)

        Matcher match = predicatepat.matcher(predString.trim());
        return match;
    }

	/**
	 * Copies every parsed field and runs validate again on the already normalized values; the type
	 * checks in validate let BID_TIME_PRED and COMP_INT_PRED copies pass that second run.
	 */
	public Predicate(Predicate p) throws InvalidMessageException {
    	param1 = p.param1;
    	param2 = p.param2;
    	compOp = p.compOp;
    	sumOp = p.sumOp;
    	offset = p.offset;
    	clause = p.clause;
      	f1 = p.f1;
      	f2 = p.f2;
      	offSet = p.offSet;
      	type = p.type;
    	try {
            validate();
        } catch (Exception e) {
    		e.printStackTrace();
    		throw new InvalidMessageException("error creating Predicate from Predicate");
    	}
    	msg_type = MTYPE_PREDICATE;
    }
 	/**
 	 * Turns a missing offset into +0 so the numeric parse in validate has a value.
 	 */
 	public void zeroOffsetIfNull() {
		if (offset==null) {
			offset = "0";
			sumOp = "+";
		}
	}
	private void debug(String s) {
    	if (DEBUG) System.out.println(s);
    }
 	
    /**
     * time gives START_TIME_PRED when param2 is gameStartTime or no offset was written, in which
     * case param2 is taken as the constant. time against lastQuoteTime gives QUOTE_TIME_PRED, and
     * time against any other field gives CLEAR_TIME_PRED. inactivity gives BID_TIME_PRED. Any
     * other left field gives BOOL_PRED when alone, COMP__COMP_PRED against a field and
     * COMP_INT_PRED against a constant.
     */
    public void validate() throws NoSuchFieldException, SecurityException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, InvalidTriggerException {
    	if (this.param1.equals("time")) {
    		if (this.param2.equals("gameStartTime") || offset == null) {
    			type = START_TIME_PRED;
    			// For example, "time > 30" becomes offset 30, param2 gameStartTime and sumOp +, so
    			// evaluate tests time > gameStartTime + 30.
    			if (offset == null && !param2.equals("gameStartTime")) {
					offset = param2;
					param2 = "gameStartTime";
					sumOp = "+";
				}
    		}
    		else {
	    		if (this.param2.equals("lastQuoteTime")){
	    			type = QUOTE_TIME_PRED;
	    			f2 = classForName("ab3d.auction.ScriptedAuction").getField(this.param2);
	    		}
	    		else {
	    			type = CLEAR_TIME_PRED;
	    			f2 = classForName("ab3d.auction.ScriptedAuction").getField(this.param2);
	    		}
    		}
    	}
    	else if (this.param1.equals("inactivity")) {
    		// once validated, offset holds the constant
    		if (offset != null && type != BID_TIME_PRED) 
    			throw new InvalidTriggerException("inactivity can only be compared to constant");
    		else {
    			// For example, "inactivity > 10" is evaluated as time > lastBidTime + 10.
    			type = BID_TIME_PRED;
    			f2 = classForName("ab3d.auction.ScriptedAuction").getField("lastBidTime");
    			this.offset = param2;
    			this.sumOp = "+";
    		}
    	}
    	else {//both time and inactivity already checked
    		debug("param1: " + param1);
    		// A param1 that names no public field makes getField throw NoSuchFieldException out of
    		// validate.
    		f1 = classForName("ab3d.auction.ScriptedAuction").getField(this.param1);
    		if (param2 != null) { //it's a comp_comp or comp_const predicate
    			try {
    				type = COMP__COMP_PRED; //a non-field param2 is treated as a constant
    				f2 = classForName("ab3d.auction.ScriptedAuction").getField(this.param2);
    			}
    			catch (NoSuchFieldException ex) {
    				// For example, in x > 100 the text 100 names no field, so evaluate compares x
    				// against 100 alone.
    				type = COMP_INT_PRED;
    				offset = param2;
    				sumOp = "+";
    				param2 = null;
    			}
       		}
    		else if (type != COMP_INT_PRED) {//a lone param must name a Boolean field; a validated comp_const has lost its param2
    			type = BOOL_PRED;
    			// The declared type must be exactly java.lang.Boolean, so a primitive boolean
    			// field does not qualify.
    			if (f1.getType() != classForName("java.lang.Boolean"))
    				throw new InvalidTriggerException("non-bool singular param");
    		} 
    	}
    	if (type != BOOL_PRED) {
			zeroOffsetIfNull();
			// The sign and the digits are joined, parsed and narrowed to float; for example, sumOp
			// - and offset 2 give -2.0, and text that is not a number throws
			// NumberFormatException.
			offSet = new Double(sumOp + offset).floatValue();
    		// The timestamp is built from the unsigned offset text alone.
    		this.timestamp = new TimeStamp(offset);
    		// A strict "time > X" is scheduled just after X, where it holds.
    		if (">".equals(compOp)) this.timestamp = this.timestamp.sum(new TimeStamp(1));
    	}
    }
    /**
     * Time types compare the given time with the start time or a ScriptedAuction time field plus
     * offSet. BOOL_PRED returns the field itself, and the two comparison types read their operands
     * from the auction.
     */
    public boolean evaluate(TimeStamp time, ScriptedAuction auction) throws IllegalAccessException, SecurityException, NoSuchMethodException, InvocationTargetException {
    	boolean ret; 
   	 	debug("evaluating predicate: " + this.toString() + ", type = " + type);
    	if (this.type == START_TIME_PRED) {
    		debug("predicate elapsed:  " + time.toString());
    		debug("gameStartTime:  " + auction.gameStartTime.toString());
    		ret = compare(time,auction.gameStartTime, this.compOp, offSet);
        }
    	else if (this.type == QUOTE_TIME_PRED || this.type == CLEAR_TIME_PRED || this.type == BID_TIME_PRED) {
        	debug("predicate:: " + this.toString());
    		// This check only logs; f2.get below still runs.
    		if (f2 == null){
    			debug("null f2");
    			debug(param1 + "," + param2 + "," + compOp);
    		}
    			
			ret = compare(time, (AuctionComparable)f2.get(auction), this.compOp, offSet);
    	}
   	 	else if (this.type == BOOL_PRED) {
   	 		// Unboxing throws if the Boolean field holds null.
   	 		ret =  ((Boolean)f1.get(auction)).booleanValue(); 		
   	 	}
   	 	else if (this.type == COMP__COMP_PRED)  
   	 		ret = compare((AuctionComparable)f1.get(auction), (AuctionComparable)f2.get(auction), this.compOp, offSet);
    	else //COMP_INT_PRED 
    		ret = compare((AuctionComparable)f1.get(auction),null, this.compOp, offSet);
   	 	return ret;
    }
      
    /**
     * Joins the non-null parts with spaces, so after validate it prints the normal form, for
     * example time > gameStartTime + 30.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(this.param1);
        if (this.compOp!=null)
            sb.append(" " + this.compOp);
        if (this.param2!=null)
            sb.append( " " + this.param2);
        if (this.sumOp!=null)
            sb.append( " " + this.sumOp);
        if (this.offset!=null)
            sb.append( " " + this.offset);
        return sb.toString();

    }
    /**
     * For a constant comparison (c2 null) the right side is the offset alone. Otherwise it is c2
     * plus the offset: c1 = 12, c2 = 10 and offSet = 2 give Double.compare(12, 12) = 0, which
     * holds for =, <= and >=.
     */
    public boolean compare(AuctionComparable c1, AuctionComparable c2, String compOp, double offSet) {
    	double val1,val2;
    	debug("offset: " + offSet);
   	 	if (c2 == null) 
   	 		val2 = offSet;
   	 	else val2 = c2.toDouble() + offSet;
   	 	val1 = c1.toDouble().doubleValue();
   	 	debug("val1,val2: " + val2+ "," + val1);
   	 	return compare(Double.compare(val1,val2), compOp);
    }
    /**
     * Each sign of compVal is matched by a character in compOp, so => and =< act like >= and <=;
     * for example, compVal 1 with < gives false.
     */
    public boolean compare(int compVal, String compOp) {
    	debug("compVal: " + compVal + " compOp: " + compOp);
    	if ((compVal == 0 && compOp.indexOf("=") != -1) || 
    		(compVal > 0 && compOp.indexOf(">")!=-1) ||
    		(compVal < 0 && compOp.indexOf("<") != -1))
    		return true;
    	else 
    		return false;
    }
    /**
     * Wraps ClassNotFoundException in the unchecked NoClassDefFoundError so callers need not
     * declare it.
     */
    static Class classForName(String className) 
    {
    	Class ret;
        try {
            ret = Class.forName(className); 
        } 
        catch (ClassNotFoundException ex) { 
            throw new NoClassDefFoundError(ex.getMessage()); 
        } 
        return ret; 	
    }
 
}
