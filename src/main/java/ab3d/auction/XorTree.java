package ab3d.auction;

import ab3d.util.Log;
import ab3d.util.TimeStamp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * The XOR bids of an auction as the leaves of a binary tree whose nodes hold XorStates tables,
 * each merged from its children's: the root table solves the multiple-choice knapsack of the
 * auction (which point of each bid trades, for the most surplus). Leaves without a bid hold the
 * neutral bid (bid ID -1), which trades nothing; inserting or removing a bid recomputes only the
 * tables on its leaf's path to the root.
 */
public class XorTree
{
    private Log log;
    private int aucID;
    private XorBid neutral = new XorBid();
    /** leaf i is node leaves.length + i; node k merges nodes 2k and 2k+1; node 1 is the root */
    private XorBid[] leaves = new XorBid[1];
    private XorStates[] nodes = new XorStates[2];
    private int size = 0;
    /** Integer agent ID -> Integer leaf */
    private HashMap position = new HashMap();

    public XorTree()
    {
        neutral.bid_id = new Integer(-1);
        neutral.agent_id = new Integer(-1);
        Reset();
    }

    public void SetParams(Log l, int aID)
    {
        log = l;
        aucID = aID;
        rebuild();
    }

    /** Drop every bid. */
    public void Reset()
    {
        leaves = new XorBid[1];
        position.clear();
        size = 0;
        rebuild();
    }

    private void rebuild()
    {
        int n = leaves.length;
        nodes = new XorStates[2 * n];
        for (int i = 0; i < n; i++)
            nodes[n + i] = new XorStates(leaves[i] == null ? neutral : leaves[i], log, aucID);
        for (int k = n - 1; k >= 1; k--)
            nodes[k] = new XorStates(nodes[2 * k], nodes[2 * k + 1], log, aucID);
        setRoot();
    }

    /** Recompute leaf i and the tables above it. */
    private void update(int i)
    {
        int k = leaves.length + i;
        nodes[k] = new XorStates(leaves[i] == null ? neutral : leaves[i], log, aucID);
        for (k /= 2; k >= 1; k /= 2)
            nodes[k] = new XorStates(nodes[2 * k], nodes[2 * k + 1], log, aucID);
        setRoot();
    }

    private void setRoot()
    {
        int capacity = 0, maxQ = 0;
        for (int i = 0; i < size; i++) {
            capacity += leaves[i].margCapacity;
            for (int j = 0; j < leaves[i].bidArray.length; j++)
                maxQ = Math.max(maxQ, Math.abs(leaves[i].bidArray[j].quantity));
        }
        nodes[1].setRoot(capacity, maxQ);
    }

    /** The sum of the bids' margPrice, which the root's values lack. */
    private double margSurplus()
    {
        double m = 0.0;
        for (int i = 0; i < size; i++)
            m += leaves[i].margPrice;
        return m;
    }

    /** The bid becomes its agent's bid in the tree. */
    public void InsertBid(XorBid bid)
    {
        Integer pos = (Integer)position.get(bid.agent_id);
        if (pos == null) {
            if (size == leaves.length) {
                XorBid[] grown = new XorBid[2 * leaves.length];
                System.arraycopy(leaves, 0, grown, 0, size);
                leaves = grown;
                leaves[size] = bid;
                position.put(bid.agent_id, new Integer(size++));
                rebuild();
                return;
            }
            pos = new Integer(size++);
            position.put(bid.agent_id, pos);
        }
        leaves[pos.intValue()] = bid;
        update(pos.intValue());
    }

    /** Take the agent's bid out; the last leaf's bid moves into its place. */
    public void RemoveBid(Integer agentID)
    {
        Integer pos = (Integer)position.remove(agentID);
        if (pos == null)
            return;
        int last = --size;
        if (pos.intValue() != last) {
            leaves[pos.intValue()] = leaves[last];
            position.put(leaves[last].agent_id, pos);
            leaves[last] = null;
            update(last);
            update(pos.intValue());
        } else {
            leaves[last] = null;
            update(last);
        }
    }

    private XorStates root()
    {
        return nodes[1];
    }

    /** The trades of the surplus-maximising choice, before pricing; null if there is none. */
    public ArrayList GetUnpricedTransactions(TimeStamp ts)
    {
        return root().maxUtilState == null ? null : root().maxUtilState.GetUnpricedTransactions(ts);
    }

    /** The surplus of the surplus-maximising choice. */
    public double GetSurplus()
    {
        return root().maxUtilState == null ? 0.0 : root().maxUtilState.GetSurplus(margSurplus());
    }

    public Hashtable GetNonDivQuote()
    {
        return root().GetNonDivQuote(root().maxQuantity);
    }

    /** The <pointList> of the quote for that many units. */
    public String GetNonDivQuoteString(int quantity)
    {
        Hashtable points = new Hashtable();
        points.put(new Integer(quantity), root().quote(quantity));
        return Quote.pointListString(points);
    }

    public String GetNonDivQuoteString()
    {
        return root().GetNonDivQuoteString();
    }

    /**
     * The quotes for all quantities, made consistent: a bid never above the ask for the same
     * units, so no one can sell the quoted units back for more than they cost.
     */
    public String GetNonDivQuoteStringConsistent()
    {
        Hashtable points = GetNonDivQuote();
        for (Iterator i = points.values().iterator(); i.hasNext();) {
            QuotePoint p = (QuotePoint)i.next();
            if (p.askprice.doubleValue() >= 0)
                p.bidprice = Price.min(p.bidprice, p.askprice);
        }
        return Quote.pointListString(points);
    }

    /** bid ID -> XorBid, and agent ID -> XorBid, over every state of the root table. */
    public HashMap GetBidIDsInRootStates()
    {
        HashMap ret = new HashMap();
        for (Iterator i = root().states.values().iterator(); i.hasNext();)
            ret.putAll(((XorState)i.next()).GetBidIDs());
        return ret;
    }

    public HashMap GetAgentIDsInRootStates()
    {
        HashMap ret = new HashMap();
        for (Iterator i = root().states.values().iterator(); i.hasNext();)
            ret.putAll(((XorState)i.next()).GetAgentIDs());
        return ret;
    }

    public void LogBids()
    {
        for (int i = 0; i < size; i++)
            root().log(2, "bid " + leaves[i].bid_id + " agent " + leaves[i].agent_id + ": " + leaves[i].activeBidString());
    }

    public void LogRootStates()
    {
        for (Iterator i = root().states.values().iterator(); i.hasNext();) {
            XorState s = (XorState)i.next();
            root().log(2, "root state " + s.ToQPString() + " " + s.ChosenPointsToString());
        }
        root().log(2, "capacity " + root().capacity + ", surplus " + GetSurplus());
    }

    public void DisplayTree()
    {
        for (int k = 1; k < nodes.length; k++)
            root().log(2, "node " + k + (k >= leaves.length ? " leaf" : "") + ": " + nodes[k].states.size() + " states");
    }

    /** A text dump of the clearing: the bids, the surplus, the trades and the quotes. */
    public void PrintMCKPToFile(File f, XorOrderBook xob)
    {
        int purchased = 0;
        for (Iterator i = root().maxUtilState.chosenPoints.iterator(); i.hasNext();)
            purchased += Math.max(0, ((XorPoint)i.next()).quantity);
        root().maxUtilState.PrintMCKPToFile(f, root().capacity, purchased, margSurplus(), root(), xob);
    }
}
