/*
 * Feeds multi-attribute bids to a ScriptedAuction through ScriptedAuctionTest.Running and checks
 * the trades sent at close, then drives MatchingSolver directly with hand-built OfferMatch pairs.
 * offerSet writes the bid XML these auctions read; it is passed as the extra part of the message,
 * with an empty bid string. match builds one buyer-seller pairing from each side's quantity and
 * price.
 */
package ab3d.auction.multiAttribute;

import static org.junit.Assert.assertEquals;

import ab3d.auction.PQPoint;
import ab3d.auction.Price;
import ab3d.auction.ScriptedAuctionTest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** Multi-attribute bids cleared by an "ma" ScriptedAuction, and the LP matcher. */
public class MultiAttributeTest
{
    private static final String MA = "<auction_bid_language>ma</auction_bid_language><matching_fn>uniform</matching_fn>"
        + "<trigger><when>time &gt;= 1500</when><action>close</action></trigger>";

    /** One offer set of one offer: q units at p, attribute 1 as given. */
    private static String offerSet(String pq, String attribute)
    {
        // Attribute 1 holds either a single V value or an R range of two V bounds, as the tests
        // below pass it.
        return "<Bid><OS><O PQ=\"" + pq + "\"><A ID=\"1\" T=\"1\">" + attribute + "</A></O></OS></Bid>";
    }

    private static final String RANGE_1_5 = "<R><V>1</V><V>5</V></R>";

    @Test
    public void theLoneSellOfferTradesWithItsBestMatch() throws Exception
    {
        ScriptedAuctionTest.Running r = new ScriptedAuctionTest.Running(MA);
        // The sell's attribute 4 lies inside both buyers' range of 1 to 5, yet only buyer 1's 2
        // units at 12 trade, at that buyer's price.
        r.bid("submitBid", 2, 1, "", offerSet("((-3 8))", "<V>4</V>"));
        r.bid("submitBid", 1, 2, "", offerSet("((2 12))", RANGE_1_5));
        r.bid("submitBid", 3, 3, "", offerSet("((3 10))", RANGE_1_5));
        assertEquals("2", r.bidReport(3, 1).getChildTextTrim("processingState"));

        r.sent("auctionClosed", 1);
        List trans = r.sent("putTrans", 1);
        assertEquals(1, trans.size());
        Element t = (Element)trans.get(0);
        assertEquals("1", t.getChildTextTrim("buyerID"));
        assertEquals("2", t.getChildTextTrim("sellerID"));
        assertEquals("2", t.getChildTextTrim("quantity"));
        assertEquals(12.0, Double.parseDouble(t.getChildTextTrim("price")), 0);
    }

    @Test
    public void offersWhoseAttributesDoNotMatchTradeNothing() throws Exception
    {
        ScriptedAuctionTest.Running r = new ScriptedAuctionTest.Running(MA);
        // Attribute 7 falls outside the buyer's range of 1 to 5, so the two offers cannot pair.
        r.bid("submitBid", 2, 1, "", offerSet("((-3 8))", "<V>7</V>"));
        r.bid("submitBid", 3, 2, "", offerSet("((3 10))", RANGE_1_5));
        // a bid without its offer sets is a bad bid
        r.bid("submitBid", 1, 3, "", "");
        assertEquals("1", r.bidReport(3, 1).getChildTextTrim("processingState"));
        r.sent("auctionClosed", 1);
        // Once auctionClosed has arrived, sent with 0 returns at once, so this checks that no
        // transaction came.
        assertEquals(0, r.sent("putTrans", 0).size());
    }

    private static OfferMatch match(int buyer, int bq, double bp, int seller, int sq, double sp)
    {
        OfferMatch m = new OfferMatch();
        m.setBuyerPQ(new PQPoint(bq, new Price(bp)));
        m.setSellerPQ(new PQPoint(sq, new Price(sp)));
        m.setBuyerId(buyer);
        m.setSellerId(seller);
        return m;
    }

    @Test
    public void theMatcherTradesTheSurplusMaximisingQuantities() throws Exception
    {
        // sellers 10 (3 units at 8) and 11 (4 at 7); buyers 1 (5 at 10) and 2 (2 at 9); 11 and 2 do not match
        MatchingSolver solver = new MatchingSolver();
        // Reading prices per unit, the margins are 2 for 1-10, 1 for 2-10 and 3 for 1-11. The
        // asserted split gives 4·3 + 1·2 + 2·1 = 16, with seller 10's 3 units shared 1 and 2. That
        // beats the 12 from buyer 1 taking all 3 of seller 10's units plus 2 of seller 11's.
        solver.addMatch(match(1, 5, 10, 10, 3, 8));
        solver.addMatch(match(2, 2, 9, 10, 3, 8));
        solver.addMatch(match(1, 5, 10, 11, 4, 7));
        ArrayList traded = solver.solve();
        HashMap units = new HashMap();
        for (int i = 0; i < traded.size(); i++) {
            OfferMatch m = (OfferMatch)traded.get(i);
            units.put(m.getBuyerId() + "-" + m.getSellerId(), new Integer(m.getMatchedQuantity()));
        }
        assertEquals(new Integer(4), units.get("1-11"));
        assertEquals(new Integer(1), units.get("1-10"));
        assertEquals(new Integer(2), units.get("2-10"));
        assertEquals(3, units.size());

        // trader 2 sells to 3 and buys from 10
        solver = new MatchingSolver();
        solver.addMatch(match(3, 1, 12, 2, 1, 6));
        solver.addMatch(match(2, 2, 9, 10, 3, 8));
        traded = solver.solve();
        assertEquals(2, traded.size());
        // Each match trades in full: agent 2 buys its 2 units from 10 and sells 1 to agent 3, and
        // holding both roles does not cut either trade.
        for (int i = 0; i < 2; i++)
            assertEquals(((OfferMatch)traded.get(i)).getBuyerId() == 2 ? 2 : 1, ((OfferMatch)traded.get(i)).getMatchedQuantity());
    }
}
