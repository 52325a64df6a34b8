/*
 * Holds one bid's offers as a hash set, all on one side of the market. The XML constructor reads O
 * children into Offers and fixes isBuy from the first one. findMatches pairs every offer here with
 * every offer of an opposite-side set, and merge combines two sets offer by offer. Offer keeps
 * Object's equality, so each distinct Offer object stays in the set.
 */
package ab3d.auction.multiAttribute;

import ab3d.auction.BadBidStringException;
import ab3d.auction.Bid;
import ab3d.auction.IDataTypes;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class OfferSet extends HashSet {
    private boolean isBuy = true; // used as a convenience
    private Bid parent;
    private int quantity;

    public OfferSet() {
    	super();
    }
    
	/**
	 * Children not named O, in any case, are printed and skipped. The side comes from the first
	 * parsed offer, and a later offer that disagrees aborts with BadBidStringException, as does a
	 * set with no offers.
	 */
	public OfferSet(Element offerSetRoot) throws BadBidStringException{
		int typeInit=0;//set to 0 if buy/sell offercheck hasn't yet been done
		List nodes = offerSetRoot.getChildren();
		Iterator it = nodes.iterator();
		while(it.hasNext()){
			Element e=(Element)it.next();
			if(!e.getName().equalsIgnoreCase("O")){
				System.out.println("wrong tag:"+e.getName()+"!="+"O");
				continue;
			}
			Offer offer=new Offer(e);
			this.add(offer);
			if(typeInit==0){
				this.isBuy=offer.containsBuyOffers();
				typeInit=1;
			}
			else{
				if(this.isBuy!=offer.containsBuyOffers()) throw new BadBidStringException("offerSet includes buy and sell offers");
			}
		}
		if(this.size()==0) throw new BadBidStringException("no offers");
	}

    /**
     * True if any offer has a positive-quantity point; an empty set gives false.
     */
    public boolean containsBuyOffers(){
    	Iterator it=this.iterator();
    	while(it.hasNext()){
    		Offer o=(Offer)it.next();
    		if(o.containsBuyOffers()) return true;
    	}
    	return false;
    }

    public boolean containsSellOffers(){
    	Iterator it=this.iterator();
    	while(it.hasNext()){
    		Offer o=(Offer)it.next();
    		if(o.containsSellOffers()) return true;
    	}
    	return false;
    }


	public void setParent(Bid i_bid) {
        parent = i_bid;
    }
    
    public Bid getParent() {
        return parent;
    }
    
    public boolean isBuy() {
        return isBuy;
    }

    public void setBuy(boolean buy) {
        this.isBuy = buy;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Returns null when both sets are on the same side or nothing matches. The argument's side is
     * passed as otherIsBuyer, so getMatch knows which offer buys. With m offers here and n there,
     * getMatch is called m*n times.
     */
    public MatchSet findMatches(OfferSet offerSet) {
        if (offerSet.isBuy() == this.isBuy()) {
            return null;
        }
        MatchSet matches = new MatchSet();
        
        Iterator it = offerSet.iterator();
        while (it.hasNext()) {
            Offer otherOffer = (Offer)it.next();
            Iterator thisIt = this.iterator();
            while (thisIt.hasNext()) {
                Offer thisOffer = (Offer)thisIt.next();
                OfferMatch om = thisOffer.getMatch(otherOffer, offerSet.isBuy());
                if (om != null) matches.add(om);
            }
        }
        System.out.println("no. of matches:"+matches.size());
        if (matches.size() == 0) {
            return null;
        }
        return matches;
    }

	public Element toXML(){
		Element e=new Element("OS");
		Iterator iterator=this.iterator();
		while(iterator.hasNext()){
			Offer offer=(Offer)iterator.next();
			e.addContent(offer.toXML());
		}
		return e;
	}

    /**
     * Offers are numbered from 1 in the hash set's iteration order.
     */
    public String toString() {
        String out = new String();
        out += "\n      Offers:\n";
        Iterator offers =  super.iterator();
        int i = 1;
        while(offers.hasNext()) {
            Offer offer = (Offer)offers.next();
            out += "      offer "+(i)+"\n"+offer.toString()+"\n";
            i++;
        }
        return out;
    }

    private String getDisplayDataType(int dataType) {
        switch(dataType) {
            case IDataTypes.DATA_TYPE_INT:
                return IDataTypes.DISPLAY_DATA_TYPE_INT;
            case IDataTypes.DATA_TYPE_STRING:
                return IDataTypes.DISPLAY_DATA_TYPE_STRING;
            case IDataTypes.DATA_TYPE_DECIMAL:
                return IDataTypes.DISPLAY_DATA_TYPE_DECIMAL;
            case IDataTypes.DATA_TYPE_BOOLEAN:
                return IDataTypes.DISPLAY_DATA_TYPE_BOOLEAN;
            case IDataTypes.DATA_TYPE_DATE:
                return IDataTypes.DISPLAY_DATA_TYPE_DATE;
            case IDataTypes.DATA_TYPE_MONEY:
                return IDataTypes.DISPLAY_DATA_TYPE_MONEY;
            default:
                return null;
        }
    }
    
    /**
     * A null argument returns this set itself. Otherwise each argument offer is merged with each
     * offer here, so 2 and 3 offers give 6. Each new offer keeps the argument offer's first PQ
     * point, and this set's attribute values win on shared ids. The result is a buy set only when
     * both inputs are.
     */
    public OfferSet merge(OfferSet offers) {
    	if(offers==null) return this;
        OfferSet newSet = new OfferSet();
        newSet.isBuy = this.isBuy;
        if(!offers.isBuy) newSet.isBuy=false;
        Iterator newOffers = offers.iterator();
        while (newOffers.hasNext()) {
            Offer offer1 = (Offer)newOffers.next();
            Iterator oldOffers = this.iterator();
            while (oldOffers.hasNext()) {
                Offer offer2 = (Offer)oldOffers.next();
                Offer newOffer = offer1.merge(offer2);
                newSet.add(newOffer);
            }
        }
        return newSet;
    }
    
}
