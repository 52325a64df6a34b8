/*
 * Records a buyer-seller pairing: the buyer's point sits in the inherited one-slot schedule and
 * the seller's in sellPQ, with both trader ids alongside. Surplus is buyer price minus seller
 * price, either per unit or multiplied by the matched quantity.
 */
package ab3d.auction.multiAttribute;

import ab3d.auction.PQPoint;
import ab3d.auction.Price;

//extends Offer but between two offers of different type
public class OfferMatch extends Offer{
    private PQPoint sellPQ;
    private int buyerId,sellerId;
    /** the units the matcher gave this pair; -1 until it has */
    private int matchedQuantity = -1;

    /**
     * Allocates the one-slot schedule so setBuyerPQ and getBuyPQ have somewhere to store and read
     * the buyer's point.
     */
    public OfferMatch() {
    	super();
        sellPQ = new PQPoint();
        pqSchedule = new PQPoint[1];
    }
    
    public OfferMatch(int _buyerId,int _sellerId, int _buyPrice,int _buyQ, int _sellPrice, int _sellQ){
    	this();
        setBuyerPQ(new PQPoint(_buyQ, new Price(_buyPrice)));
        setSellerPQ(new PQPoint(_sellQ, new Price(_sellPrice)));
        buyerId = _buyerId;
        sellerId = _sellerId;
     }
    
    public void setBuyerPQ(PQPoint pq) {
    	super.setPQ(pq);
    }
    
    public void setSellerPQ(PQPoint pq) {
    	sellPQ=(pq);
    }
    
    public Price getPriceSurplus() {
        float surplus = getBuyPQ().getprice().getprice() - getSellPQ().getprice().getprice();
        return new Price(surplus);
    }
    
    public Price getTotalSurplus() {
        float surplus = getBuyPQ().getprice().getprice() - getSellPQ().getprice().getprice();
        return new Price(surplus * getMatchedQuantity());
    }
    
    /**
     * Until setMatchedQuantity is called, this is the smaller of the two quantities: buy 10 at 12
     * against sell 6 at 9 gives 6 units, a surplus of 3 per unit and 18 in total.
     */
    public int getMatchedQuantity() {
    	if (matchedQuantity >= 0) return matchedQuantity;
    	return (sellPQ.getquantity() >= getBuyPQ().getquantity())?getBuyPQ().getquantity():sellPQ.getquantity();
    }
    
    public PQPoint getSellPQ() {
        return sellPQ;
    }
    
    public PQPoint getBuyPQ() {
        return pqSchedule[0];
    }

    public int getBuyerId() {
        return buyerId;
    }

    public void setBuyerId(int buyerId) {
        this.buyerId = buyerId;
    }

    public int getSellerId() {
        return sellerId;
    }

    public void setMatchedQuantity(int q) {
        matchedQuantity = q;
    }
            
    public void setSellerId(int sellerId) {
        this.sellerId = sellerId;
    }
    
}
