/*
 * Parses one attribute definition from an XML element and holds its numeric id, data type code and
 * optional domain. The constructor reads the ID and T attributes, then takes the domain from the
 * first EV, R or V child it finds. It hands the parsing of that child to the matching value class,
 * passing the parsed type code. The display name is set only through its setter.
 */
package ab3d.auction.multiAttribute;

import ab3d.auction.BadBidStringException;
import ab3d.auction.IDataTypes;

import org.jdom.Element;

public class Attribute implements IDataTypes
{
    private long id;
    private String displayName;
    private int dataType;
    private AttributeValue domain;
    
    public long getId() {
        return id;
    }
    
    public void setId(long id) {
        this.id = id;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
    public int getDataType() {
        return dataType;
    }
    
    public void setDataType(int dataType) {
        this.dataType = dataType;
    }
    
    public AttributeValue getDomain() {
        return domain;
    }
    
    public void setDomain(AttributeValue domain) {
        this.domain = domain;
    }
    
    public String toString()
    {
        return " id:"+id+" data type:"+dataType+" domain: "+domain;
    }
    /**
     * A missing ID or T attribute, or one that is not numeric, raises BadBidStringException. For
     * example, ID="7" with T="x" fails at the integer parse after the id parse has succeeded.
     */
    public Attribute(Element e) throws BadBidStringException
    {
    	String idStr = e.getAttributeValue("ID");
    	String typeStr = e.getAttributeValue("T");
    	long id;
    	int t;
    	if (idStr == null || typeStr == null) {
    		throw new BadBidStringException("id or type missing from Attribute");
    	} else {
    		try {
    			id = Long.parseLong(idStr);
    			t = Integer.parseInt(typeStr);
    		} catch (NumberFormatException e1) {
    			e1.printStackTrace();
    			throw new BadBidStringException("numeric conversion error for attribute or type fields");
    		}
    		setDataType(t);
            setId(id);
            
            // the domain is taken from the first of EV, R or V that is present
            Element child;
            AttributeValue value = null;
            
            if ((child = e.getChild("EV")) != null) {
            	value = EnumeratedValue.fromXML(child,t);
            } else if ((child = e.getChild("R")) != null) {
	        	value = RangeValue.fromXML(child,t);
	        } else if ((child = e.getChild("V")) != null) {
	        	value = PointValue.fromXML(child,t);
	        }
            
            // If none of the three children is present, or fromXML returns null, the domain stays
            // null and toString prints "domain: null".
            if (value != null) {
            	setDomain(value);
            }
    	}
    }
}
