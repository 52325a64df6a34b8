/*
 * Orders offers by the price of their first schedule point; a non-Offer argument throws
 * ClassCastException.
 */
package ab3d.auction.multiAttribute;

import java.util.Comparator;

class OfferComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        if(!(o1 instanceof Offer)) throw new ClassCastException(o1.getClass().toString());
        if(!(o2 instanceof Offer)) throw new ClassCastException(o2.getClass().toString());
        
        return ((Offer)o1).getPrice().compareTo(((Offer)o2).getPrice());       
    }
}
