/*
 * Wraps a single typed attribute value, parsed from XML text according to a data-type code, and
 * compares it with other attribute values to decide matches. Numeric and money values at plus or
 * minus Double.MAX_VALUE count as infinite.
 */
package ab3d.auction.multiAttribute;

import ab3d.auction.IDataTypes;
import ab3d.auction.Price;

import java.util.Date;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class PointValue implements AttributeValue {
    private Comparable value;
    private int dataType;
    
    // bounds of 64 bit values, treated as infinite
    public static final double MAX_NUMBER = Double.MAX_VALUE;
    public static final double MIN_NUMBER = -Double.MAX_VALUE;
    
    public PointValue(Comparable i_value, int i_dataType) {
        value = i_value;
        dataType = i_dataType;
    }

    /**
     * Returns null for empty text or when an int, decimal or money string fails to parse; the
     * stack trace is printed rather than thrown. Booleans go through BooleanValue, and any code
     * without its own case keeps the trimmed text as a String.
     */
    public static PointValue fromXML(Element XMLElement, int dataType) {
        Comparable val = null;
        String text = XMLElement.getTextTrim();
        if(text == null || text.length() == 0) return null;
        switch(dataType) {
            case IDataTypes.DATA_TYPE_INT:
                try {
                	val = new Integer(text);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            case IDataTypes.DATA_TYPE_DECIMAL:
                try {
                    val = new Double(text);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            case IDataTypes.DATA_TYPE_BOOLEAN:
                val = new BooleanValue(text);
                break;
            case IDataTypes.DATA_TYPE_MONEY:
                try {
                    val = new Price(text);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            default:
            	val = text;
            	break;
        }
        if(val != null)
            return new PointValue(val, dataType);
        else
            return null;
    }

    public long getIntegerValue() {return ((Number)value).longValue();}
    public boolean getBooleanValue() {return ((BooleanValue)value).booleanValue();}
    public String getStringValue() {return (String)value;}
    public double getDecimalValue() {return ((Number)value).doubleValue();}
    public Price getPriceValue() {return (Price)value;}
    /**
     * Needs exact equality with MAX_NUMBER or MIN_NUMBER, which an Integer value can never reach.
     */
    public boolean isInfinite() {
    	if(isNumeric() && (getDecimalValue() == MAX_NUMBER || getDecimalValue() == MIN_NUMBER))
			return true;
    	else if(isMonetary() && (getPriceValue().doubleValue() == MAX_NUMBER || getPriceValue().doubleValue() == MIN_NUMBER))
			 return true;
		else  	
    	    return false;
    }    	
    	
    public boolean isNumeric(){ return (value instanceof Number); }
    public boolean isMonetary(){ return (value instanceof Price); }

    public Date getDateValue() {
		return (Date)value;
	}
    
    /**
     * Two PointValues compare their wrapped values directly, so both must hold mutually comparable
     * types or a ClassCastException follows. Against any other kind of value, this one ranks below
     * when that value contains it; otherwise the reverse comparison is negated.
     */
    public int compareTo(AttributeValue v) {
        if(v instanceof PointValue) 
            return value.compareTo(((PointValue)v).value); //value is the comparable
        else {
            if(v.contains(this)) {
                return -1;
            }
            else {
                return -v.compareTo(this);
            }
        }
    }
    
    /**
     * For a point, containment means comparing equal.
     */
    public boolean contains(AttributeValue v) {
        return compareTo(v) == 0;
    }
    
    /**
     * Accepts only compareTo results of exactly 0 or -1 and then returns this point itself.
     * Integer and Double comparisons give -1, 0 or 1, so a value above the other yields null.
     */
    public AttributeValue getMatch(AttributeValue v) {
    	int comp=compareTo(v);
    	System.out.println("value:"+this.value+" comp to:"+v+" result:"+comp);
        if (comp==0 || comp==-1){
        	return this;
        }
        return null;
    }
    
    public String toString() {
        return value.toString();
    }
    
    public int getDataType() {
        return dataType;
    }
    
    public Element toXML(){
    	Element e=new Element("V");
    	e.setText(value.toString());
	    return e;
    }

    /**
     * Writes the V element with no XML declaration or encoding and with trimmed text, so value 5
     * gives <V>5</V>.
     */
    public String toXMLString(){
    	XMLOutputter outp=new XMLOutputter();
		outp.setOmitEncoding(true);
		outp.setOmitDeclaration(true);
		outp.setTextTrim(true);
		String s=outp.outputString(new Document(this.toXML()));
		return s.trim();
    }
}
