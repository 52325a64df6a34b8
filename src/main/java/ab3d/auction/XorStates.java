package ab3d.auction;

import ab3d.util.Log;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * The dynamic-programming table of one node of the XorTree: for each (shifted) quantity the best
 * XorState of the bids below the node, one point of each bid (trading nothing included). At the
 * root, capacity (the units the sellers' shifts add) bounds the feasible states, those whose
 * buyers take no more units than sellers give, and maxUtilState is the best of them.
 */
public class XorStates
{
    private Log log;
    private int aucID;
    /** Integer shifted quantity -> XorState */
    TreeMap states = new TreeMap();
    public XorState maxUtilState = null;
    int capacity = 0;
    /** the most units any one point names: the nondiv_all quotes run up to it */
    int maxQuantity = 1;

    /** A leaf: each point of the bid, and trading nothing. */
    public XorStates(XorBid bid, Log l, int aID)
    {
        log = l;
        aucID = aID;
        put(new XorState(new XorPoint(0, new Price(0.0), bid), log, aucID));
        for (int i = 0; i < bid.bidArray.length; i++)
            put(new XorState(bid.bidArray[i], log, aucID));
    }

    /** The states of two subtrees combined. */
    public XorStates(XorStates s1, XorStates s2, Log l, int aID)
    {
        log = l;
        aucID = aID;
        for (Iterator i = s1.states.values().iterator(); i.hasNext();) {
            XorState a = (XorState)i.next();
            for (Iterator j = s2.states.values().iterator(); j.hasNext();)
                put(new XorState(a, (XorState)j.next(), log, aucID));
        }
    }

    private void put(XorState s)
    {
        XorState old = (XorState)states.get(new Integer(s.q));
        if (old == null || s.p.doubleValue() > old.p.doubleValue())
            states.put(new Integer(s.q), s);
    }

    /** Make this the root table of a tree with this capacity. */
    void setRoot(int cap, int maxQ)
    {
        capacity = cap;
        maxQuantity = Math.max(1, maxQ);
        maxUtilState = best(capacity);
    }

    /** The best state whose shifted quantity is at most q, or null. */
    private XorState best(int q)
    {
        XorState b = null;
        for (Iterator i = states.headMap(new Integer(q + 1)).values().iterator(); i.hasNext();) {
            XorState s = (XorState)i.next();
            if (b == null || s.p.doubleValue() > b.p.doubleValue())
                b = s;
        }
        return b;
    }

    /**
     * The quote for q units, as total payments: the ask is what a new buyer of q units takes from
     * the others' surplus (none if the sellers cannot spare q units), the bid what a new seller of
     * q units adds to it.
     */
    QuotePoint quote(int q)
    {
        double now = maxUtilState.p.doubleValue();
        XorState less = best(capacity - q);
        Price ask = less == null ? new Price(-1) : new Price(now - less.p.doubleValue());
        return new QuotePoint(new Price(best(capacity + q).p.doubleValue() - now), ask);
    }

    /** Integer quantity -> QuotePoint, for 1..q units. */
    public Hashtable GetNonDivQuote(int q)
    {
        Hashtable points = new Hashtable();
        for (int i = 1; i <= q; i++)
            points.put(new Integer(i), quote(i));
        return points;
    }

    /** The <pointList> of the quotes for 1 up to the most units any point names. */
    public String GetNonDivQuoteString()
    {
        return Quote.pointListString(GetNonDivQuote(maxQuantity));
    }

    void log(int level, String s)
    {
        s = aucID + "," + "XorStates::" + s;
        if (log == null)
            System.out.println(level + "|a|" + s);
        else
            log.log(level, "a", s);
    }
}
