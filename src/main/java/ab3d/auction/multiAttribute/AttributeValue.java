package ab3d.auction.multiAttribute;

import org.jdom.Element;

/**
 * Common interface for the values an attribute can take: points, ranges and enumerations of
 * points.
 */
public interface AttributeValue
{
    public int compareTo(AttributeValue v);
    // whether or not the interval at hand spans a given interval
    // or range
    public boolean contains(AttributeValue v);
    // the part of this value that matches the given value, or null
    public AttributeValue getMatch(AttributeValue v);
    /**
     * The attribute data type code this value was parsed with.
     */
    public int getDataType();
    
    public Element toXML();

}
