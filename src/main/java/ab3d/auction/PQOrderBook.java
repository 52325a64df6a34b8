package ab3d.auction;

import ab3d.util.TimeStamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * The book of PQ bids. Every point is a divisible offer of its own; a clear matches the highest
 * buys with the lowest sells (earlier bids first at equal prices), never an agent with itself.
 * earliestPriceClear prices each trade at the earlier bid's price (a continuous double auction),
 * uniformPriceClear prices all trades at one price between the last matched buy and sell.
 */
public class PQOrderBook extends OrderBook
{
    /** Integer agent ID -> the units the agent would win if the book cleared at the last quote */
    private Hashtable lastAllocs = new Hashtable();

    public PQOrderBook()
    {
    }

    public PQOrderBook(AuctionConfig config) throws IllegalAuctionParametersException
    {
        super(config);
    }

    public void removeBid(int agentId)
    {
        dataEntries.remove(new Integer(agentId));
    }

    public void reset()
    {
        dataEntries.clear();
    }

    private static long time(PQPoint pt)
    {
        TimeStamp ts = pt.parent == null ? null : pt.parent.timestamp;
        return ts == null ? Long.MAX_VALUE : ts.longValue();
    }

    private static int id(PQPoint pt)
    {
        Integer id = pt.parent == null ? null : pt.parent.bid_id;
        return id == null ? Integer.MAX_VALUE : id.intValue();
    }

    /** Is a's bid earlier than b's? */
    private static boolean earlier(PQPoint a, PQPoint b)
    {
        return time(a) < time(b) || time(a) == time(b) && id(a) < id(b);
    }

    /** The points of one side, best first: buys by falling price, sells by rising price. */
    private ArrayList side(final boolean buy)
    {
        ArrayList points = new ArrayList();
        for (Iterator it = dataEntries.values().iterator(); it.hasNext();) {
            PQPoint[] pts = ((PQBid)((AgentDataEntry)it.next()).bid).bidArray;
            for (int i = 0; i < pts.length; i++)
                if (buy ? pts[i].quantity > 0 : pts[i].quantity < 0)
                    points.add(pts[i]);
        }
        Collections.sort(points, new Comparator() {
            public int compare(Object o1, Object o2) {
                PQPoint a = (PQPoint)o1, b = (PQPoint)o2;
                int c = a.price.compareTo(b.price);
                if (c != 0)
                    return buy ? -c : c;
                return earlier(a, b) ? -1 : earlier(b, a) ? 1 : 0;
            }
        });
        return points;
    }

    /**
     * Matches the book: {buy point, sell point, Integer units} per match. With trade the points
     * give up the units; otherwise the book stays as it is.
     */
    private ArrayList match(boolean trade)
    {
        ArrayList buys = side(true), sells = side(false), matches = new ArrayList();
        int[] sellLeft = new int[sells.size()];
        for (int j = 0; j < sellLeft.length; j++)
            sellLeft[j] = -((PQPoint)sells.get(j)).quantity;
        for (int i = 0; i < buys.size(); i++) {
            PQPoint b = (PQPoint)buys.get(i);
            int left = b.quantity;
            for (int j = 0; j < sellLeft.length && left > 0; j++) {
                PQPoint s = (PQPoint)sells.get(j);
                if (s.price.compareTo(b.price) > 0)
                    break;
                if (sellLeft[j] == 0 || b.parent.agent_id.equals(s.parent.agent_id))
                    continue;
                int q = Math.min(left, sellLeft[j]);
                left -= q;
                sellLeft[j] -= q;
                matches.add(new Object[] {b, s, new Integer(q)});
            }
        }
        if (trade)
            for (int m = 0; m < matches.size(); m++) {
                Object[] match = (Object[])matches.get(m);
                int q = ((Integer)match[2]).intValue();
                ((PQPoint)match[0]).transact(q);
                ((PQPoint)match[1]).transact(-q);
            }
        return matches;
    }

    /** Clear the book; price is null for the earlier bid's price, else the one price of all trades. */
    private Vector clear(TimeStamp ts, Price price)
    {
        ArrayList matches = match(true);
        ClearedBids = new Hashtable();
        if (matches.size() == 0)
            return null;
        Vector trans = new Vector();
        for (int m = 0; m < matches.size(); m++) {
            Object[] match = (Object[])matches.get(m);
            PQPoint b = (PQPoint)match[0], s = (PQPoint)match[1];
            Price p = price != null ? price : earlier(b, s) ? b.price : s.price;
            trans.add(new PQTransaction(b.parent.agent_id, s.parent.agent_id, ((Integer)match[2]).intValue(), p, ts));
            ClearedBids.put(b.parent.agent_id, b.parent);
            ClearedBids.put(s.parent.agent_id, s.parent);
        }
        // the cleared bids keep their points with units left; a bid with none leaves the book
        for (Enumeration e = ClearedBids.elements(); e.hasMoreElements();) {
            PQBid bid = (PQBid)e.nextElement();
            ArrayList left = new ArrayList();
            for (int i = 0; i < bid.bidArray.length; i++)
                if (bid.bidArray[i].quantity != 0)
                    left.add(bid.bidArray[i]);
            bid.bidArray = (PQPoint[])left.toArray(new PQPoint[left.size()]);
            if (left.size() == 0) {
                bid.addPoint(0, new Price(0.0));
                removeBid(bid.agent_id.intValue());
            }
        }
        log(2, "PQOrderBook::clear: " + trans.size() + " transactions");
        return trans;
    }

    public Vector earliestPriceClear(TimeStamp ts)
    {
        return clear(ts, null);
    }

    /** All trades at k * (lowest matched buy price) + (1 - k) * (highest matched sell price). */
    public Vector uniformPriceClear(TimeStamp ts, float pricing_k)
    {
        ArrayList matches = match(false);
        if (matches.size() == 0)
            return clear(ts, null);
        Object[] last = (Object[])matches.get(matches.size() - 1);
        Price highestSell = null;
        for (int m = 0; m < matches.size(); m++)
            highestSell = Price.max(highestSell, ((PQPoint)((Object[])matches.get(m))[1]).price);
        return clear(ts, Price.linear_combination(((PQPoint)last[0]).price, highestSell, pricing_k));
    }

    /** Not a PQ rule. */
    public Vector BBVickreyPriceClear(TimeStamp ts)
    {
        return null;
    }

    /** The best point of a side as a one-point bid, its price moved by delta; null if none. */
    private Bid quote(boolean buy, double delta)
    {
        ArrayList points = side(buy);
        if (points.size() == 0)
            return null;
        PQBid q = new PQBid();
        q.addPoint(buy ? 1 : -1, new Price(((PQPoint)points.get(0)).price.doubleValue() + delta));
        return q;
    }

    /** The highest buy price, less delta: what a seller must ask to beat it by delta. */
    public Bid getBidQuote(float delta)
    {
        return quote(true, -delta);
    }

    /** The lowest sell price, plus delta: what a buyer must bid to beat it by delta. */
    public Bid getAskQuote(float delta)
    {
        return quote(false, delta);
    }

    /** <pointList> with the quantity-1 point of the bid and ask quotes, as auction/Quote writes it. */
    public String getQuoteString(float delta)
    {
        PQBid b = (PQBid)getBidQuote(delta), a = (PQBid)getAskQuote(delta);
        Hashtable points = new Hashtable();
        points.put(new Integer(1), new QuotePoint(b == null ? new Price(-1) : b.bidArray[0].price,
                                                  a == null ? new Price(-1) : a.bidArray[0].price));
        return Quote.pointListString(points);
    }

    public String getQuoteString()
    {
        return getQuoteString(0.0F);
    }

    /**
     * Each agent with a bid: the units it would win (sells negative) if the book cleared now; an
     * agent quoted before whose bid has left the book: 0.
     */
    public Hashtable getAgentQuoteStrings(float delta)
    {
        Hashtable won = new Hashtable();
        for (Iterator it = lastAllocs.keySet().iterator(); it.hasNext();)
            won.put(it.next(), new Integer(0));
        for (Iterator it = dataEntries.keySet().iterator(); it.hasNext();)
            won.put(it.next(), new Integer(0));
        ArrayList matches = match(false);
        for (int m = 0; m < matches.size(); m++) {
            Object[] match = (Object[])matches.get(m);
            int q = ((Integer)match[2]).intValue();
            add(won, ((PQPoint)match[0]).parent.agent_id, q);
            add(won, ((PQPoint)match[1]).parent.agent_id, -q);
        }
        lastAllocs = won;
        Hashtable ret = new Hashtable();
        for (Iterator it = won.keySet().iterator(); it.hasNext();) {
            Object agent = it.next();
            ret.put(agent, "<hypotheticalQuantityWon>" + won.get(agent) + "</hypotheticalQuantityWon>");
        }
        return ret;
    }

    private static void add(Hashtable won, Integer agent, int q)
    {
        won.put(agent, new Integer(((Integer)won.get(agent)).intValue() + q));
    }

    public Bid lastAlloc(int agentId)
    {
        Integer q = (Integer)lastAllocs.get(new Integer(agentId));
        if (q == null)
            return null;
        PQBid alloc = new PQBid();
        alloc.addPoint(q.intValue(), new Price(0.0));
        return alloc;
    }

    public void logBids()
    {
        for (Iterator it = dataEntries.values().iterator(); it.hasNext();) {
            Bid b = ((AgentDataEntry)it.next()).bid;
            log(2, "PQOrderBook::logBids: agent " + b.agent_id + " bid " + b.bid_id + ": " + b.activeBidString());
        }
    }
}
