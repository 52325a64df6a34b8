package ab3d.auction;

import ab3d.auction.multiAttribute.Offer;

import org.jdom.Element;

/**
 * A bid made of points, written as ((q p)(q p)...) with the quantity first; a positive quantity
 * buys and a negative one sells.
 */
public abstract class PointBid extends Bid
{
    public PointBid()
    {
        super();
    }

    public PointBid(Message m) throws BadBidStringException
    {
        super(m);
    }

    public PointBid(Element e) throws BadBidStringException
    {
        super(e);
    }

    public PointBid(String xml) throws BadBidStringException
    {
        super(xml);
    }

    /** Add a point of q units (buy +, sell -) at price p. */
    public abstract void addPoint(int q, Price p);

    /** The bid as points; the bids here are written as points already. */
    public Bid getRelevantPointsBid()
    {
        return this;
    }

    public String quoteString()
    {
        return activeBidString();
    }

    /** A new element each call: the cache's putBid adds both to one message. */
    public Element getXMLBidString()
    {
        return new Element("bidString").setText(activeBidString());
    }

    public Element getXMLBidHash()
    {
        return new Element("bidHash").setText(activeBidString());
    }

    /** The points of a bid string, parsed by the grammar Offer reads. */
    protected static PQPoint[] parsePoints(String s) throws BadBidStringException
    {
        if (s == null)
            throw new BadBidStringException("no bid string");
        Offer o = new Offer();
        o.parsePQString(s.trim());
        return o.getPQSchedule();
    }

    /**
     * Compares two value curves taken at the same points: 1 when mine is at least theirs
     * everywhere and above it somewhere, -1 the other way round, 0 when equal or crossing.
     */
    protected static int dominance(double[] mine, double[] theirs)
    {
        boolean more = false, less = false;
        for (int i = 0; i < mine.length; i++) {
            more |= mine[i] > theirs[i];
            less |= mine[i] < theirs[i];
        }
        if (more == less)
            return 0;
        return more ? 1 : -1;
    }
}
