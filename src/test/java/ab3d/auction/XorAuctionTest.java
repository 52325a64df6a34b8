/*
 * Runs XOR ScriptedAuctions through ScriptedAuctionTest.Running, with a quote after each valid bid
 * and a close after 1500 ms. The tests then check the quotes without an agentID and the
 * transactions sent at close, using trade to pick each agent's trade out of the putTrans list.
 */
package ab3d.auction;

import static org.junit.Assert.assertEquals;

import ab3d.auction.ScriptedAuctionTest.Running;

import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/**
 * XOR auctions run from the shipped template's settings: buyers 1 and 3 and seller 2 clear by
 * BBVickrey at close.
 */
public class XorAuctionTest
{
    private static final String XOR = "<auction_bid_language>xor</auction_bid_language><matching_fn>bbvickrey</matching_fn>"
        + "<xor_quote_type>nondiv_all</xor_quote_type><quote_include_hqw>1</quote_include_hqw>"
        + "<trigger><when>validBid</when><action>quote</action></trigger>"
        + "<trigger><when>time &gt;= 1500</when><action>close</action></trigger>";

    /** agent ID -> {quantity, price} of its trade */
    private static double[] trade(List trans, int agent)
    {
        // Returns the first transaction that names the agent as buyer or seller, or null if none
        // does. The tests expect at most one trade per agent.
        for (int i = 0; i < trans.size(); i++) {
            Element t = (Element)trans.get(i);
            if (t.getChildTextTrim("buyerID").equals("" + agent) || t.getChildTextTrim("sellerID").equals("" + agent))
                return new double[] {Double.parseDouble(t.getChildTextTrim("quantity")), Double.parseDouble(t.getChildTextTrim("price"))};
        }
        return null;
    }

    @Test
    public void theSurplusMaximisingBundlesTradeAtBudgetBalancedPrices() throws Exception
    {
        Running r = new Running(XOR);
        r.bid("submitBid", 1, 1, "((2 20.0)(3 24.0))", "");
        r.bid("submitBid", 2, 2, "((-3 12.0))", "");
        r.bid("submitBid", 3, 3, "((1 15.0))", "");

        // the quote after the third bid: the third without an agent
        Element third = null;
        // Asks for one more quote at a time until the third quote without an agentID has arrived.
        // sent fails the test if a count never arrives within 5 s, and that ends the loop.
        for (int n = 3; third == null; n++) {
            List quotes = r.sent("putQuote", n);
            for (int i = 0, global = 0; i < quotes.size(); i++)
                if (((Element)quotes.get(i)).getChild("agentID") == null && ++global == 3)
                    third = (Element)quotes.get(i);
        }
        Quote q = new Quote(third);
        assertEquals(15.0, ((QuotePoint)q.points.get(new Integer(1))).askprice.doubleValue(), 1e-9);
        assertEquals(3, q.points.size());

        List trans = r.sent("putTrans", 3);
        assertEquals(3, trans.size());
        // surplus 23 = 20 + 15 - 12; contributions 20 (agent 1), 11 (agent 3), 23 (agent 2)
        assertEquals(2, trade(trans, 1)[0], 0);
        // 54 is the sum of the three contributions, and each trader's price moves by its share of
        // the 23 surplus. Agent 1 pays about 11.48 and agent 3 about 10.31; together that is the
        // 21.80 agent 2 receives, so the payments balance.
        assertEquals(20 - 23.0 / 54 * 20, trade(trans, 1)[1], 1e-3);
        assertEquals(1, trade(trans, 3)[0], 0);
        assertEquals(15 - 23.0 / 54 * 11, trade(trans, 3)[1], 1e-3);
        assertEquals(3, trade(trans, 2)[0], 0);
        assertEquals(12 + 23.0 / 54 * 23, trade(trans, 2)[1], 1e-3);
    }

    @Test
    public void aWithdrawnBidLeavesTheOthersToTrade() throws Exception
    {
        Running r = new Running(XOR);
        r.bid("submitBid", 1, 1, "((2 20.0)(3 24.0))", "");
        r.bid("submitBid", 2, 2, "((-3 12.0))", "");
        r.bid("submitBid", 3, 3, "((1 15.0))", "");
        // The zero-quantity bid replaces agent 3's earlier one. Only agent 1's 3-unit bundle at
        // 24.0 then meets the 3-unit sell at 12.0, and both sides trade at 18.0, midway between
        // the two.
        r.bid("submitBid", 3, 4, "((0 0.0))", "");

        List trans = r.sent("putTrans", 2);
        assertEquals(2, trans.size());
        assertEquals(3, trade(trans, 1)[0], 0);
        assertEquals(18.0, trade(trans, 1)[1], 1e-3);
        assertEquals(18.0, trade(trans, 2)[1], 1e-3);
    }
}
