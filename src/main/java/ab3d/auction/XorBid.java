package ab3d.auction;

import org.jdom.Element;

/**
 * An XOR bid: points ((q p)(q p)...) of which at most one trades, whole; q > 0 buys q units for
 * the total payment p, q < 0 sells |q| units for the total payment p (a sell's payment is
 * positive, as XorState's arithmetic takes it).
 */
public class XorBid extends PointBid
{
    public XorPoint[] bidArray = new XorPoint[0];

    /**
     * Offsets that make each point's weights non-negative for the tree's knapsack: a point of q
     * units and value v (the payment, negated for a sell) weighs q + margCapacity and is worth
     * v - margPrice, where margCapacity is the most units the bid sells and margPrice the lowest
     * value among its points and trading nothing.
     */
    public int margCapacity;
    public double margPrice;

    public XorBid()
    {
        super();
        type = "xor";
    }

    public XorBid(Message m) throws BadBidStringException
    {
        super(m);
        setPoints(parsePoints(bidString));
    }

    /** The agent manager's replies to submitBid carry no bidString; the bid then has no points. */
    public XorBid(Element e) throws BadBidStringException
    {
        super(e);
        if (bidString != null)
            setPoints(parsePoints(bidString));
        type = "xor";
    }

    /** A copy through the XML of Bid.toXMLString. */
    public XorBid(String xml) throws BadBidStringException
    {
        super(xml);
        setPoints(parsePoints(bidString));
    }

    private void setPoints(PQPoint[] points)
    {
        bidArray = new XorPoint[points.length];
        for (int i = 0; i < points.length; i++)
            bidArray[i] = new XorPoint(points[i].getquantity(), points[i].getprice(), this);
        setMargins();
        type = "xor";
    }

    private void setMargins()
    {
        margCapacity = 0;
        margPrice = 0.0;
        for (int i = 0; i < bidArray.length; i++) {
            XorPoint pt = bidArray[i];
            margCapacity = Math.max(margCapacity, -pt.quantity);
            margPrice = Math.min(margPrice, pt.quantity >= 0 ? pt.payment.doubleValue() : -pt.payment.doubleValue());
        }
    }

    public void addPoint(int q, Price p)
    {
        XorPoint[] points = new XorPoint[bidArray.length + 1];
        System.arraycopy(bidArray, 0, points, 0, bidArray.length);
        points[bidArray.length] = new XorPoint(q, p, this);
        bidArray = points;
        setMargins();
    }

    public String activeBidString()
    {
        String s = "(";
        for (int i = 0; i < bidArray.length; i++)
            s += bidArray[i].toQPString();
        return s + ")";
    }

    public boolean containsBuyOffers()
    {
        for (int i = 0; i < bidArray.length; i++)
            if (bidArray[i].quantity > 0)
                return true;
        return false;
    }

    public boolean containsSellOffers()
    {
        for (int i = 0; i < bidArray.length; i++)
            if (bidArray[i].quantity < 0)
                return true;
        return false;
    }

    /**
     * What the bid is worth when q units are to be bought (q > 0: the best payment of a buy point
     * of at most q units) or sold (q < 0: minus the lowest payment of a sell point of at least |q|
     * units, minus infinity when none sells that many).
     */
    private double value(int q)
    {
        double v = q > 0 ? 0.0 : Double.NEGATIVE_INFINITY;
        for (int i = 0; i < bidArray.length; i++) {
            XorPoint pt = bidArray[i];
            if (q > 0 && pt.quantity > 0 && pt.quantity <= q)
                v = Math.max(v, pt.payment.doubleValue());
            if (q < 0 && pt.quantity < 0 && pt.quantity <= q)
                v = Math.max(v, -pt.payment.doubleValue());
        }
        return v;
    }

    /** Compares the values of two bids at each quantity of one side that either bid names. */
    private int dominance(XorBid other, boolean buy)
    {
        XorPoint[] all = new XorPoint[bidArray.length + other.bidArray.length];
        System.arraycopy(bidArray, 0, all, 0, bidArray.length);
        System.arraycopy(other.bidArray, 0, all, bidArray.length, other.bidArray.length);
        double[] mine = new double[all.length], theirs = new double[all.length];
        for (int i = 0; i < all.length; i++) {
            int q = all[i].quantity;
            if (buy ? q > 0 : q < 0) {
                mine[i] = value(q);
                theirs[i] = other.value(q);
            }
        }
        return dominance(mine, theirs);
    }

    public int bDominates(Bid b)
    {
        return dominance((XorBid)b, true);
    }

    public int sDominates(Bid b)
    {
        return dominance((XorBid)b, false);
    }

    /**
     * The XOR book keeps no allocations (XorOrderBook.lastAlloc is null), so a beat-the-quote
     * check never nets an XOR bid.
     */
    public Bid netOffer(Bid quote, int strict)
    {
        return null;
    }

    public boolean contains(Bid b)
    {
        return false;
    }
}
