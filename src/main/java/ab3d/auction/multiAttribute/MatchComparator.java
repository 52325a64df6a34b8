/*
 * Orders OfferMatch objects by total surplus, delegating to the surplus object's compareTo, and
 * rejects any other type with ClassCastException.
 */
package ab3d.auction.multiAttribute;

import java.util.Comparator;

class MatchComparator implements Comparator {
	
	public int compare(Object o1, Object o2)
	{
		if (!(o1 instanceof OfferMatch))
			throw new ClassCastException(o1.getClass().toString());
		if (!(o2 instanceof OfferMatch))
			throw new ClassCastException(o2.getClass().toString());
		return ((OfferMatch) o1).getTotalSurplus().compareTo(((OfferMatch) o2).getTotalSurplus());
	}
	
}
