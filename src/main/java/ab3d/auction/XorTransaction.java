package ab3d.auction;

import ab3d.util.TimeStamp;

import org.jdom.Element;

/**
 * A trade of one XOR bid with the market; the price is the total payment for the bundle. The
 * other side's ID is 0.
 */
public class XorTransaction extends Transaction
{
    public XorBid bid;

    /**
     * q > 0 makes agentID the buyer, q < 0 the seller; the very Integer passed is kept, since
     * XorState tells sellers by identity (tr.sellerID == tr.bid.agent_id).
     */
    public XorTransaction(int q, Price payment, Integer agentID, TimeStamp ts, XorBid b)
    {
        Integer market = new Integer(0);
        buyerID = q > 0 ? agentID : market;
        sellerID = q > 0 ? market : agentID;
        quantity = new Integer(Math.abs(q));
        price = payment;
        timestamp = ts;
        bid = b;
        type = "xor";
    }

    public XorTransaction(Element e) throws InvalidMessageException
    {
        readXMLFields(e);
    }

    public String toXMLString()
    {
        return fieldsToXMLString();
    }

    public Price getTotalCashflow()
    {
        return price;
    }
}
