/*
 * Turns an offer match into a transaction record with buyer and seller ids, the matched quantity
 * and a price supplied by the caller. It keeps the match's map from attribute id to the agreed
 * AttributeValue. toString lists the trade, followed by one line per attribute.
 */
package ab3d.auction.multiAttribute;

import ab3d.auction.Price;
import ab3d.auction.Transaction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MATransaction extends Transaction {

	protected HashMap /* of AttributeValue */values;
	
	public MATransaction(OfferMatch om, Price p)
	{
		buyerID = new Integer(om.getBuyerId());
		sellerID = new Integer(om.getSellerId());
		price = p;
		quantity = new Integer(om.getMatchedQuantity());
		values = om.getValues();
	}
	
	public String toXMLString() {
		return null;
	}

	public Price getTotalCashflow() {
		return null;
	}
	
	public String toString()
	{
		String out = "BUYER: " + buyerID + " " + "SELLER: " + sellerID + " " + "PRICE: " + price.getprice() + " " + "QUANTITY: " + quantity + "\n";
		// Entries are read as Long attribute ids mapped to AttributeValue; a key or value of any
		// other type fails with ClassCastException.
		Iterator entries = values.entrySet().iterator();
		while (entries.hasNext())
		{
			Map.Entry entry = (Map.Entry) entries.next();
			AttributeValue attributeValue = (AttributeValue) entry.getValue();
        	Long AttrID = (Long) entry.getKey();
        	out += "       ATTR ID: " + AttrID.toString() + " VALUE: " + attributeValue.toString();
        	out += "\n";
		}
        return out;
	}
	
}
