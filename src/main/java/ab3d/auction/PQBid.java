package ab3d.auction;

import org.jdom.Element;

/**
 * A price/quantity bid: points ((q p)(q p)...) of q units at the unit price p, each point an
 * offer of its own; q > 0 buys, q < 0 sells, a bid of zero quantities withdraws.
 */
public class PQBid extends PointBid
{
    public PQPoint[] bidArray = new PQPoint[0];

    public PQBid()
    {
        super();
        type = "pq";
    }

    public PQBid(Message m) throws BadBidStringException
    {
        super(m);
        setPoints(parsePoints(bidString));
    }

    /** The agent manager's replies to submitBid carry no bidString; the bid then has no points. */
    public PQBid(Element e) throws BadBidStringException
    {
        super(e);
        if (bidString != null)
            setPoints(parsePoints(bidString));
    }

    private void setPoints(PQPoint[] points)
    {
        for (int i = 0; i < points.length; i++)
            points[i].parent = this;
        bidArray = points;
        type = "pq";
    }

    public void addPoint(int q, Price p)
    {
        PQPoint[] points = new PQPoint[bidArray.length + 1];
        System.arraycopy(bidArray, 0, points, 0, bidArray.length);
        points[bidArray.length] = new PQPoint(q, p, this);
        bidArray = points;
    }

    /** The points in the order they were given, so the string parsed back is the same. */
    public String activeBidString()
    {
        String s = "(";
        for (int i = 0; i < bidArray.length; i++)
            s += bidArray[i].toQPString();
        return s + ")";
    }

    public boolean containsBuyOffers()
    {
        return units(Double.NEGATIVE_INFINITY, true, false) > 0;
    }

    public boolean containsSellOffers()
    {
        return units(Double.POSITIVE_INFINITY, false, false) > 0;
    }

    /**
     * Units this bid buys at price p (its buy points priced at p or above), or sells (its sell
     * points priced at p or below); strict leaves out the points priced at p itself.
     */
    private int units(double p, boolean buy, boolean strict)
    {
        int n = 0;
        for (int i = 0; i < bidArray.length; i++) {
            int q = bidArray[i].quantity;
            int c = Double.compare(bidArray[i].price.doubleValue(), p);
            if (buy && q > 0 && (c > 0 || c == 0 && !strict))
                n += q;
            if (!buy && q < 0 && (c < 0 || c == 0 && !strict))
                n -= q;
        }
        return n;
    }

    /** Compares the demand (buy) or supply (sell) curves of two bids at each of their prices. */
    private int dominance(PQBid other, boolean buy)
    {
        PQPoint[] all = new PQPoint[bidArray.length + other.bidArray.length];
        System.arraycopy(bidArray, 0, all, 0, bidArray.length);
        System.arraycopy(other.bidArray, 0, all, bidArray.length, other.bidArray.length);
        double[] mine = new double[all.length], theirs = new double[all.length];
        for (int i = 0; i < all.length; i++) {
            double p = all[i].price.doubleValue();
            mine[i] = units(p, buy, false);
            theirs[i] = other.units(p, buy, false);
        }
        return dominance(mine, theirs);
    }

    /** 1 when this bid buys at least as many units as b at every price and more at some. */
    public int bDominates(Bid b)
    {
        return dominance((PQBid)b, true);
    }

    /** 1 when this bid sells at least as many units as b at every price and more at some. */
    public int sDominates(Bid b)
    {
        return dominance((PQBid)b, false);
    }

    /**
     * The units this bid would trade against the quote's first point: the buy units priced above
     * it less the sell units priced below it (strict 0 also counts those at the quote's price),
     * as a one-point bid at the quote's price.
     */
    public Bid netOffer(Bid quote, int strict)
    {
        Price p = ((PQBid)quote).bidArray[0].price;
        boolean s = strict == 1;
        PQBid alloc = new PQBid();
        alloc.agent_id = agent_id;
        alloc.addPoint(units(p.doubleValue(), true, s) - units(p.doubleValue(), false, s), p);
        return alloc;
    }

    /** True when this bid buys and sells at least the units that b does. */
    public boolean contains(Bid b)
    {
        PQBid other = (PQBid)b;
        double any = Double.NEGATIVE_INFINITY, all = Double.POSITIVE_INFINITY;
        return units(any, true, false) >= other.units(any, true, false)
            && units(all, false, false) >= other.units(all, false, false);
    }

    /** The net quantity of the bid: what an allocation bid holds as hypothetical quantity won. */
    public String allocString()
    {
        int q = 0;
        for (int i = 0; i < bidArray.length; i++)
            q += bidArray[i].quantity;
        return String.valueOf(q);
    }
}
