/*
 * Tests PQ and XOR bids across the trip between agent and auction. A bid is serialized as an agent
 * would send it, then extended as the agent manager forwards it. The auction side parses it back
 * and must yield the same bid string, IDs and buy/sell sides. Further tests cover refusal of
 * malformed bid strings, dominance between bids, net offers against a quote, containment, and an
 * XOR bid's XML round trip.
 */
package ab3d.auction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ab3d.agent.Agent;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.Test;

/** PQ and XOR bids as agents send them and auctions parse them. */
public class PointBidTest
{
    /** An agent whose requests are kept instead of sent. */
    static class SendlessAgent extends Agent
    {
        /**
         * The last request given to send, read by forwarded.
         */
        Element sent;

        /**
         * Keeps the request instead of sending it and returns null, so submitBid runs with no
         * connection.
         */
        protected Element send(Element root)
        {
            sent = root;
            return null;
        }

        public void run() {}

        public void stop() {}
    }

    /** The submitBid an agent sends, forwarded as the agent manager does: agentID and messageID appended. */
    private static Message forwarded(Bid b) throws Exception
    {
        SendlessAgent agent = new SendlessAgent();
        agent.agentID = new Integer(5);
        agent.submitBid(b, new Integer(7));
        String s = new XMLOutputter().outputString(agent.sent);
        // Drops the closing tag and appends agentID 5 and messageID 9; the parsed bid takes 9 as
        // its bid ID, which the test asserts.
        s = s.substring(0, s.length() - "</submitBid>".length())
            + "<agentID>5</agentID><messageID>9</messageID></submitBid>";
        return new Message(s);
    }

    private static PQBid pq(String bidString) throws BadBidStringException
    {
        // A Bid element holding only a bidString, enough for the parsing constructor.
        return new PQBid(new Element("Bid").addContent(new Element("bidString").setText(bidString)));
    }

    @Test
    public void bidStringSurvivesTheTripFromAgentToAuction() throws Exception
    {
        PQBid b = new PQBid();
        b.addPoint(3, new Price(50));
        // Positive quantities buy and negative ones sell, so this bid has both sides.
        b.addPoint(-2, new Price(60.5));
        b.addPoint(1, new Price(1000.0F));
        String sent = b.activeBidString();
        assertEquals("((3 50.0)(-2 60.5)(1 1000.0))", sent);

        PQBid parsed = new PQBid(forwarded(b));
        assertEquals(sent, parsed.activeBidString());
        assertEquals(9, parsed.getBidID());
        assertEquals(5, parsed.getAgentID());
        assertTrue(parsed.containsBuyOffers());
        assertTrue(parsed.containsSellOffers());
    }

    @Test
    public void malformedBidStringsAreRefused()
    {
        // In order: unbalanced brackets, a point without its outer list, a non-numeric price, a
        // missing price, a fractional quantity, and an empty string.
        String[] bad = {"((5 10)", "(5 10)", "((5 x))", "((5))", "((5.5 10))", ""};
        for (int i = 0; i < bad.length; i++) {
            try {
                pq(bad[i]);
                fail("accepted " + bad[i]);
            } catch (BadBidStringException e) {
            }
        }
    }

    @Test
    public void dominanceComparesTheCurvesOfEachSide() throws Exception
    {
        // 1 when the receiver dominates, -1 when the argument does, 0 when neither does or the
        // bids are equal. Three units at 10 beat two at 10, while two units at 10 lose to the same
        // plus one more at 4.
        assertEquals(1, pq("((3 10.0))").bDominates(pq("((2 10.0))")));
        assertEquals(-1, pq("((2 10.0))").bDominates(pq("((2 10.0)(1 4.0))")));
        assertEquals(0, pq("((3 5.0))").bDominates(pq("((2 10.0))")));
        assertEquals(0, pq("((2 10.0))").bDominates(pq("((2 10.0))")));
        assertEquals(1, pq("((-2 8.0))").sDominates(pq("((-2 10.0))")));
        assertEquals(0, pq("((-2 8.0))").sDominates(pq("((-1 5.0))")));
        // Both bids only sell, so the buy side offers nothing to compare and the result is 0.
        assertEquals(0, pq("((-2 8.0))").bDominates(pq("((-2 9.0))")));
    }

    @Test
    public void netOfferCountsTheUnitsThatBeatTheQuote() throws Exception
    {
        PQBid quote = new PQBid();
        quote.addPoint(0, new Price(8.0));
        PQBid bid = pq("((2 10.0)(3 8.0)(-1 20.0)(-4 5.0))");
        // Quote at 8. With 1, only strictly better prices count: buy 2 at 10 and sell 4 at 5 give
        // 2 - 4. With 0, equal prices count too: buy 2 + 3 and sell 4 give 5 - 4; the sell at 20
        // never counts.
        PQBid strict = (PQBid)bid.netOffer(quote, 1);
        PQBid loose = (PQBid)bid.netOffer(quote, 0);
        assertEquals(2 - 4, strict.bidArray[0].getquantity());
        assertEquals(5 - 4, loose.bidArray[0].getquantity());

        // Containment needs the same side and at least as many units at the price: buy 3 contains
        // buy 2, buy 1 does not, and a buy never contains a sell.
        assertTrue(pq("((3 9.0))").contains(pq("((2 9.0))")));
        assertFalse(pq("((1 9.0))").contains(pq("((2 9.0))")));
        assertFalse(pq("((3 9.0))").contains(pq("((-1 9.0))")));
        assertTrue(pq("((-3 9.0))").contains(pq("((-1 9.0))")));
    }

    @Test
    public void xorBidParsedFromXml() throws Exception
    {
        // The spaces around the bid string are trimmed on parsing.
        XorBid b = new XorBid("<Bid><bidID>3</bidID><agentID>4</agentID>"
            + "<bidString> ((2 20.0)(5 40.0)(-3 12.0)) </bidString></Bid>");
        assertEquals(3, b.bidArray.length);
        assertEquals(40.0, b.bidArray[1].getpayment().doubleValue(), 0);
        assertEquals(-3, b.bidArray[2].getquantity());
        // The bid's agentID is copied onto each point.
        assertEquals(4, b.bidArray[2].getAgentID());
        assertEquals(3, b.margCapacity);
        // Both values come from the sell point of 3 units at 12, with the price negated.
        assertEquals(-12.0, b.margPrice, 0);
        assertEquals("((2 20.0)(5 40.0)(-3 12.0))", b.activeBidString());

        // A round trip through XML and the agent's newBid keeps the bid string and the bid ID.
        XorBid copy = (XorBid)new SendlessAgent().newBid(new XorBid(b.toXMLString()).toXMLTree());
        assertEquals(b.activeBidString(), copy.activeBidString());
        assertEquals(3, copy.getBidID());
    }
}
