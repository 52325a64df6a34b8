package ab3d.auction;

import ab3d.util.Log;
import ab3d.util.TimeStamp;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The bids of one auction, one active bid per agent, and the clearing and quoting that the
 * auction's script asks of them.
 */
public abstract class OrderBook
{
    protected int aucID;
    protected Log log;
    /** Integer agent ID -> AgentDataEntry */
    protected Hashtable dataEntries = new Hashtable();
    /** Integer agent ID -> Bid, the bids touched by the last clear */
    protected Hashtable ClearedBids = null;

    /** An agent's active bid. */
    protected static class AgentDataEntry
    {
        public Bid bid;

        public AgentDataEntry(Bid b)
        {
            bid = b;
        }
    }

    public OrderBook()
    {
    }

    public OrderBook(AuctionConfig config) throws IllegalAuctionParametersException
    {
    }

    public void setParams(Log l, int aID)
    {
        log = l;
        aucID = aID;
    }

    /** Prefixes the auction id; falls back to standard output when no Log has been set. */
    protected void log(int level, String s)
    {
        s = aucID + "," + s;
        if (log == null)
            System.out.println(level + "|a|" + s);
        else
            log.log(level, "a", s);
    }

    /** The bid becomes its agent's active bid, replacing any earlier one. */
    public void insertBid(Bid bid)
    {
        dataEntries.put(bid.agent_id, new AgentDataEntry(bid));
    }

    /** The agent's active bid, or null. */
    public Bid getBid(int agentId)
    {
        AgentDataEntry ade = (AgentDataEntry)dataEntries.get(new Integer(agentId));
        return ade == null ? null : ade.bid;
    }

    public Enumeration getClearedBids()
    {
        return ClearedBids == null ? null : ClearedBids.elements();
    }

    public abstract void removeBid(int agentId);

    /** Drop every bid. */
    public abstract void reset();

    /** The clears return their Transactions, or null when nothing trades. */
    public abstract Vector earliestPriceClear(TimeStamp ts);

    public abstract Vector uniformPriceClear(TimeStamp ts, float pricing_k);

    public abstract Vector BBVickreyPriceClear(TimeStamp ts);

    /** One-point PQBids holding the best buy (bid quote) and sell (ask quote) prices, or null. */
    public abstract Bid getBidQuote(float delta);

    public abstract Bid getAskQuote(float delta);

    /** The quote as the <pointList> fragment of a putQuote. */
    public abstract String getQuoteString(float delta);

    /** Integer agent ID -> the agent's own fragment of a putQuote. */
    public abstract Hashtable getAgentQuoteStrings(float delta);

    /** The agent's allocation at the last quote, as a one-point PQBid, or null. */
    public abstract Bid lastAlloc(int agentId);

    public abstract void logBids();
}
