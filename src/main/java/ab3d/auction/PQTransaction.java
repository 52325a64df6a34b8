package ab3d.auction;

import ab3d.util.TimeStamp;

import org.jdom.Element;

/**
 * A trade of a PQ auction at a unit price. On the agent's side, read from the agent manager's
 * transInfo reply, a negative quantity means this agent sold.
 */
public class PQTransaction extends Transaction
{
    /** A trade made by an order book; the quantity is positive. */
    public PQTransaction(Integer buyer, Integer seller, int q, Price p, TimeStamp ts)
    {
        buyerID = buyer;
        sellerID = seller;
        quantity = new Integer(q);
        price = p;
        timestamp = ts;
    }

    public PQTransaction(Element e) throws InvalidMessageException
    {
        readXMLFields(e);
    }

    public String toXMLString()
    {
        return fieldsToXMLString();
    }

    public Price getTotalCashflow()
    {
        return new Price(price.doubleValue() * quantity.intValue());
    }
}
