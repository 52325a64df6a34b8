/*
 * Represents an interval of PointValue bounds, where a null bound means unbounded on that side. It
 * is read from and written to JDOM elements, tests whether points lie inside it, compares itself
 * with points and intersects with other ranges. contains, compareTo and getMatch all rely on
 * PointValue comparison and on the null-means-infinite rule that isFromInfinite and isToInfinite
 * expose.
 */
package ab3d.auction.multiAttribute;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class RangeValue implements AttributeValue
{
    /**
     * Lower bound, inclusive; null means negative infinity, and toValue likewise means positive
     * infinity when null.
     */
    private PointValue fromValue;
    private PointValue toValue;

    public RangeValue(PointValue from, PointValue to) {
	fromValue = from;
	toValue = to;
    }

    public PointValue getToValue() { return toValue; }
    public void setToValue(PointValue t) { toValue = t; }
    public PointValue getFromValue() { return fromValue; }
    public void setFromValue(PointValue f) { fromValue = f; }
    public boolean isToInfinite() { return toValue == null; }
    public boolean isFromInfinite() { return fromValue == null; }

    /**
     * Reads the first child as the lower bound and the second as the upper bound, and ignores any
     * later children. A child not named V (in any case) met before the second stops parsing with
     * null. With no children both bounds stay null, so null is returned.
     */
    public static RangeValue fromXML(Element XMLElement, int dataType) {
	List values = XMLElement.getChildren();    
	Iterator it = values.iterator();
	PointValue from = null;
	PointValue to = null;
	Element e;
	int i = 0;
	while (it.hasNext()) {
	    e = (Element) it.next();
	    if (!(e.getName().equalsIgnoreCase("V"))) return null;
	    if (i == 0) from = PointValue.fromXML(e, dataType);
	    if (i == 1) { 
		to = PointValue.fromXML(e, dataType);
		break;
	    }
	    i++;
	}
	// from and to can not both be missing
	if ((to == null) && (from == null)) {
	    return null;
	}

	return new RangeValue(from, to);
    }

    public boolean equals(AttributeValue v) {
	if (v instanceof RangeValue) {
	    RangeValue rv = (RangeValue) v;
	    return isEqualPoint(fromValue, rv.fromValue) &&
		isEqualPoint(toValue, rv.toValue);
	}
	return false;
    }

    private boolean isEqualPoint(PointValue p1, PointValue p2) {
	if (p1 == null) {
	    if (p2 == null) return true;
	    else return false;
	}
	if (p2 == null) return false;

	return (p1.compareTo(p2) == 0);
    }

    /**
     * Returns 0 for an equal range. For a point outside it, returns 1 when the range lies above
     * the point (5..9 against 3) and -1 when it lies below (5..9 against 12); every other case
     * gives 1.
     */
    public int compareTo(AttributeValue v) {
	if (equals(v)) return 0;
	if (v instanceof PointValue) {
	    if (!contains(v)) {
		if (!isFromInfinite() && fromValue.compareTo(v) > 0) return 1;
		if (!isToInfinite() && toValue.compareTo(v) < 0) return -1;
		return 1;
	    } else return 1;
	}
	return 1;
    }

    /**
     * Intersects with v: a point is returned only if contained, an enumerated value never matches,
     * and any other value is cast to RangeValue. The larger lower bound and smaller upper bound
     * are kept, with a null bound yielding to the other side's: 2..8 with 5..inf gives 5..8, 2..5
     * with 5..9 collapses to the point 5, and 2..4 with 6..9 gives null.
     */
    public AttributeValue getMatch(AttributeValue v) {
	if (v instanceof PointValue) {
	    return (contains(v)) ? v : null;
	}
	if (v instanceof EnumeratedValue) {
	    return null;
	}

	PointValue maxFromVal;
	PointValue minToVal;
	RangeValue rv = (RangeValue) v;
	maxFromVal = 
	    (isFromInfinite()) ? rv.getFromValue() : 
	    (rv.isFromInfinite()) ? getFromValue() :
	    (rv.getFromValue().compareTo(getFromValue()) >= 0)
	    ? rv.getFromValue() : getFromValue();
	minToVal = 
	    (isToInfinite()) ? rv.getToValue() :
	    (rv.isToInfinite()) ? getToValue() :
	    (rv.getToValue().compareTo(getToValue()) <= 0)
	    ? rv.getToValue() : getToValue();

	if ((maxFromVal != null) && (minToVal != null) && 
	    maxFromVal.compareTo(minToVal) == 0) return maxFromVal;

	if ((maxFromVal != null) && (minToVal != null) && 
	    maxFromVal.compareTo(minToVal) > 0) return null;
	return new RangeValue(maxFromVal, minToVal);

    }

    /**
     * Bounds are inclusive, so a point equal to either end is contained; a non-point argument is
     * never contained.
     */
    public boolean contains(AttributeValue v) {
	if (v instanceof PointValue) {
	    return (isFromInfinite() || (fromValue.compareTo(v) <= 0)) &&
		(isToInfinite() || (toValue.compareTo(v) >= 0));
	}
	return false;
    }

    public String toString() {
	String out = "";
	out = out + " From: " + 
	    (isFromInfinite() ? "-inf" : fromValue.toString()) +
	    " To: " + 
	    (isToInfinite() ? "inf" : toValue.toString());
	return out;
    }

    public int getDataType() {
	if (fromValue != null) return fromValue.getDataType();
	else return toValue.getDataType();
    }

    /**
     * An infinite bound is written as an empty V element, which keeps the lower bound first and
     * the upper bound second.
     */
    public Element toXML() {
	Element e = new Element(XMLConstants.RangeValue);
	Element fval;
	if (fromValue != null) 
	    fval = fromValue.toXML();
	else 
	    fval = new Element(XMLConstants.PointValue);
	Element tval;
	if (toValue != null)
	    tval = toValue.toXML();
	else 
	    tval = new Element(XMLConstants.PointValue);
	e.addContent(fval);
	e.addContent(tval);
	return e;
    }

}
