/*
 * Represents an attribute domain as a list of point values, normally built by fromXML from the V
 * children of an EV element. Membership tests compare each stored value with the probe through
 * compareTo. getMatch either intersects two enumerations or checks a single value against this
 * one. toXML writes the list back as an EV element with one child per point.
 */
package ab3d.auction.multiAttribute;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class EnumeratedValue implements AttributeValue
{
    ArrayList /*of PointValue */values;
    
    public EnumeratedValue(ArrayList i_values)
    {
        values = i_values;
    }
    public void addValue(AttributeValue value)
    {
        values.add(value);
    }
    public ArrayList getValues(){
    	return values;
    }
    /**
     * Always reports equality, so an EnumeratedValue stored inside another enumeration matches
     * every probe in contains.
     */
    public int compareTo(AttributeValue v)
    {
        // not sure what this really should do?
        return 0;
    }
    /**
     * Returns true at the first stored value whose compareTo gives 0; an empty list gives false.
     */
    public boolean contains(AttributeValue v)
    {
        boolean ret = false;
        Iterator iterator = values.iterator();
        while (iterator.hasNext())
        {
            AttributeValue value = (AttributeValue) iterator.next();
            if (value.compareTo(v)==0)
                return true;
        }
        return ret;
    }
    
    /**
     * For a probe that is not an enumeration, the probe itself is returned when it is contained,
     * otherwise null. For an enumeration, each of its values that this one contains is kept, in
     * the probe's order: {1,2,3} matched against {2,4} gives {2}. No overlap gives null rather
     * than an empty enumeration.
     */
    public AttributeValue getMatch(AttributeValue v)
    {
    	if (!(v instanceof EnumeratedValue))
	    	return (contains(v)) ? v : null;
    	
    	EnumeratedValue ev = (EnumeratedValue) v;
    	ArrayList matchedValues = new ArrayList();
        Iterator iterator = ev.values.iterator();
        {
	        while (iterator.hasNext())
	        {
	            AttributeValue value = (AttributeValue) iterator.next();
	            // we can presume because this is in the parent block of a tree, 
	            // that both objects in this call will not be RangeValues
	            if (contains(value))
	            	matchedValues.add(value);
	        }
	        if (matchedValues.size() == 0)
	        	return null;
	        else
	        	return new EnumeratedValue(matchedValues);
        }
    }
    public String toString()
    {
        String out = "";
        Iterator iterator = values.iterator();
        while (iterator.hasNext())
        {
            AttributeValue attributeValue = (AttributeValue) iterator.next();
            out += attributeValue.toString();
            if (iterator.hasNext())
                out +=", ";
        }
        return out;
    }
    
    /**
     * Any child not named V (ignoring case) rejects the whole element with null. Points that fail
     * to parse are skipped, and an element with no usable points also yields null.
     */
    public static EnumeratedValue fromXML(Element XMLElement, int dataType)
    {
    	List nodes = XMLElement.getChildren();
    	Iterator it = nodes.iterator();
    	ArrayList values = new ArrayList();
    	int i = 0;
    	while (it.hasNext()) {
    		Element e = (Element) it.next();
    		// all elements here should be points (v)
    		if (!e.getName().equalsIgnoreCase("V")) {
    			return null;
    		} else {
    			PointValue val = PointValue.fromXML(e, dataType);
    			if (val != null) {
    				values.add(val);
    			}
    		}
    		i++;
    	}
    	if (values.size() == 0)
    		return null;
    	else
    		return new EnumeratedValue(values);
    }

	/* (non-Javadoc)
	 * @see AttributeValue#getDataType()
	 */
	public int getDataType() {
		// there are no mixed-point enumerated value's, just get the datatype
		// of the first element;
		return ((PointValue)this.values.get(0)).getDataType();
	}

	/* (non-Javadoc)
	 * @see AttributeValue#toXML()
	 */
	public Element toXML() {
		Element e = new Element("EV");
		Iterator iterator = values.iterator();
        while (iterator.hasNext())
        {
            // Each stored value is cast to PointValue, so toXML works only when every value added
            // through addValue is a PointValue.
            PointValue pointValue = (PointValue) iterator.next();
            e.addContent(pointValue.toXML());
        }
        return e;
	}
}
