/*
 * Holds one multi-attribute offer: a price/quantity schedule, in which a positive quantity marks a
 * buy point and a negative one a sell point, plus a map from attribute id to value. The XML
 * constructor fills the schedule through parsePQString and the map from A children, and toXML
 * writes both back. getMatch pairs a buy side with a sell side, checking price first and then each
 * shared attribute. The single-point accessors read slot 0 of the schedule.
 */
package ab3d.auction.multiAttribute;

import ab3d.auction.BadBidStringException;
import ab3d.auction.PQPoint;
import ab3d.auction.Price;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;

public class Offer{

	protected HashMap values = new HashMap(); //map of AttributeValues, hash index by attribute Id
	/**
	 * Null after the no-argument constructor, so setPQ, getPrice, getPQ and getQuantity need it
	 * allocated first, as merge does with a one-slot array.
	 */
	protected PQPoint[] pqSchedule;

	public Offer() {
	}

	public AttributeValue getAttributeValue(long id) {
		return (AttributeValue)values.get(new Long(id));
	}

	public HashMap getValues() {
		return values;
	}
	
	public void setAttributeValue(long id, AttributeValue value) {
		values.put(new Long(id), value);
	}

	public void setPQ(PQPoint pq){
		pqSchedule[0]=pq;
	}

	public Price getPrice(){
		if(pqSchedule[0]==null) return null;
		return pqSchedule[0].getprice();
	}

	public PQPoint getPQ(){
		return pqSchedule[0];
	}

	public PQPoint[] getPQSchedule(){
		return pqSchedule;
	}

	public int getQuantity() {
		if(pqSchedule[0]==null) return 0;
		return pqSchedule[0].getquantity();
	}

	public String toString() {
		String out = "price: "+getPrice()+" quantity: "+getQuantity()+"\n";
		Iterator attrVals =  values.keySet().iterator();
		while(attrVals.hasNext()) {
			Long attrId = (Long)attrVals.next();
			AttributeValue val = (AttributeValue)values.get(attrId);
			if (val == null) continue;
			out += "ATTRIBUTE: "+attrId+" VALUES: "+val.toString();
		}
		return out;
	}
	
	Iterator getAttrIterator() {
		return values.keySet().iterator();
	}
	
	/**
	 * Builds a one-point offer with this offer's first PQ point and the union of both attribute
	 * maps; the argument's values are copied second, so they replace this offer's on a shared id.
	 */
	public Offer merge(Offer offer) {
		Offer newOffer = new Offer();
		newOffer.pqSchedule = new PQPoint[1];
		newOffer.setPQ(pqSchedule[0]);
		Iterator attrKeys = this.values.keySet().iterator();
		while(attrKeys.hasNext()) {
			Long attrId = (Long)attrKeys.next();
			newOffer.values.put(attrId, this.values.get(attrId));
		}
		attrKeys = offer.values.keySet().iterator();
		while(attrKeys.hasNext()) {
			Long attrId = (Long)attrKeys.next();
			newOffer.values.put(attrId, offer.values.get(attrId));
		}
		return newOffer;
	}
	
	/**
	 * Picks buyer and seller from otherIsBuyer and rejects the pair when the buyer's price is
	 * below the seller's (10 against 8 passes, 7 against 8 returns null). It then walks the other
	 * offer's attribute ids: an id missing on either side is skipped, and any shared id whose
	 * getMatch is null rejects the whole pair.
	 */
	public OfferMatch getMatch(Offer other, boolean otherIsBuyer) {
		OfferMatch offerMatch = new OfferMatch();
		Offer buyerOffer;
		Offer sellerOffer;
		if (otherIsBuyer) {
			buyerOffer = other;
			sellerOffer = this;
		} else {
			buyerOffer = this;
			sellerOffer = other;
		}
		
		float buyerPrice = buyerOffer.getPrice().getprice();
		float sellerPrice = sellerOffer.getPrice().getprice();
		// no match if buyer price < seller price
		if (buyerPrice - sellerPrice < 0) {
			return null;
		}
		
		Iterator it = other.values.keySet().iterator();
		while (it.hasNext()) {
			long attrId = ((Long)it.next()).longValue();
			AttributeValue av = this.getAttributeValue(attrId);
			if (av == null) continue;
			AttributeValue offerValue = other.getAttributeValue(attrId);
			// the attribute value is irrelevant to the match
			if (offerValue == null) continue;
			// otherwise, get best matching attribute value
			System.out.println("Match:"+av+" with:"+offerValue);
			
			// This offer's value is always asked for the match, whichever side it is on.
			AttributeValue match = av.getMatch(offerValue);
			if (match == null) return null;
			offerMatch.values.put(new Long(attrId), match);
		}

		offerMatch.setBuyerPQ(new PQPoint(buyerOffer.getQuantity(), new Price(buyerPrice)));
		// a sell offer's quantity is negative; the match holds the units sold
		offerMatch.setSellerPQ(new PQPoint(Math.abs(sellerOffer.getQuantity()), new Price(sellerPrice)));
		
		return offerMatch;
	}

	/**
	 * True when any point has a positive quantity; a null schedule gives false.
	 */
	public boolean containsBuyOffers(){
		if(pqSchedule==null) return false;
		for(int i=0;i<pqSchedule.length; i++){
			if(pqSchedule[i].getquantity()>0) return true;
		}
		return false;
	}
	
	public boolean containsSellOffers(){
		if(pqSchedule==null) return false;
		for(int i=0;i<pqSchedule.length; i++){
			if(pqSchedule[i].getquantity()<0) return true;
		}
		return false;
	}

	/**
	 * Parses the PQ attribute and sorts the points by PQPoint's natural ordering. It then keeps
	 * each child named A, in any case, whose Attribute yields a non-null domain.
	 */
	public Offer(Element XMLElement) throws BadBidStringException {
		String pqString = XMLElement.getAttributeValue("PQ");
		this.parsePQString(pqString);
		Arrays.sort(this.pqSchedule);
		List nodes = XMLElement.getChildren();
		Iterator it = nodes.iterator();
		int i = 0;
		while(it.hasNext()) {
			Element e = (Element)it.next();
			if (e.getName().equalsIgnoreCase("A")) {
				Attribute attr = new Attribute(e);
				AttributeValue value = attr.getDomain();
				if (value != null) {
					this.setAttributeValue(attr.getId(), value);
				}
			}
			i++;
		}
	}
	
	/**
	 * Attributes with a null value are left out of the output.
	 */
	public Element toXML() {
		Element e = new Element("O");
		e.setAttribute("PQ",activePQSchedule());
		Iterator it = getAttrIterator();
		while(it.hasNext()) {
			Long attrId = (Long)it.next();
			Element child = new Element("A");
			child.setAttribute("ID", attrId.toString());
			AttributeValue value = getAttributeValue(attrId);
			if (value == null) continue;
			child.setAttribute("T", String.valueOf(value.getDataType()));
			child.addContent(value.toXML());
			e.addContent(child);
		}
		return e;
	}

	public String activePQSchedule(){
		if(pqSchedule==null) return null;
		String S=new String("(");
		for(int i=0;i<pqSchedule.length;i++) S+=pqSchedule[i].toQPString();
		S+=")";

		return S;
	}

	/**
	 * Expects the form ((q p)(q p)...). For ((10 5.0)(-3 4.0)) the substring drops the first paren
	 * and the last two characters, leaving (10 5.0)(-3 4.0. Splitting on ) gives (10 5.0 and (-3
	 * 4.0, and each token loses its leading paren and must split on whitespace into quantity, then
	 * price.
	 */
	public void parsePQString(String pqString) throws BadBidStringException {
		if (pqString == null) throw new BadBidStringException("invalid PQ string");
		if (!pqString.startsWith("((")||!pqString.endsWith("))")){
			throw new BadBidStringException(pqString+": no enclosing parens in PQ String");
		}

		// remove leading and trailing parens
		String nBidString=pqString.substring(1,pqString.length()-2);
        StringTokenizer st = new StringTokenizer(nBidString,")"); // find bid starts
        int numPoints = st.countTokens(); // find num of price points
        if(numPoints==0) throw new BadBidStringException(pqString+": no bid points in PQ String");
        pqSchedule=new PQPoint[numPoints];
			
        for(int i=0;i<numPoints; i++){
			String pointString = st.nextToken().trim();
			// Fewer than four characters cannot hold a paren, two numbers and a separating space.
			if (pointString.length() < 4) throw new BadBidStringException(pqString+": no price/quantity in PQ String");

			StringTokenizer pq = new StringTokenizer(pointString.substring(1));
			if(pq.countTokens()!=2) throw new BadBidStringException(pqString+": num fields in bid != 2 in PQ String");

			String quantityStr = pq.nextToken();
			String priceStr = pq.nextToken();

			PQPoint PQP;
			try{
				// A NumberFormatException from the quantity or the price becomes
				// BadBidStringException.
				PQP=new PQPoint(Integer.parseInt(quantityStr), new Price(priceStr), null);
			}catch (NumberFormatException e){
				throw new BadBidStringException(pqString+": wrong numeric format in PQString");
			}
			pqSchedule[i]=PQP;
		}
        return;
	}
	
}
