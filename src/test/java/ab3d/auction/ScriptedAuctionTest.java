/*
 * Each test starts its own ScriptedAuction from a short script, wrapped in a definition whose
 * buyers are agents 1 and 3 and whose seller is agent 2, and then plays the agent manager through
 * Running. Running.bid writes bid messages to the auction's listening port. Every packet the
 * auction writes to the loopback cache socket is parsed and kept in one shared list. sent and
 * bidReport poll that list, so assertions wait for asynchronous reports rather than sleeping a
 * fixed time. Most tests shut the auction down at the end; the close test instead checks that the
 * auction stops listening by itself.
 */
package ab3d.auction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ab3d.TestSystem;
import ab3d.comm.HostMessenger;
import ab3d.comm.PacketConsumer;
import ab3d.comm.SocketReadPacketProducer;
import ab3d.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

/**
 * ScriptedAuctions run from scripts, fed bids as the agent manager forwards them, reporting to a
 * loopback listener in the system cache's place.
 */
public class ScriptedAuctionTest
{
    /** A running auction, the connection the agent manager would hold to it, and what it told the cache. */
    public static class Running implements PacketConsumer
    {
        /**
         * Root elements of every packet sent to the cache, in arrival order. The reader thread
         * writes it and the test thread reads it, so both sides lock on it.
         */
        final List cache = new ArrayList();
        final ScriptedAuction auction = new ScriptedAuction();
        final int port;
        final HostMessenger agentManager;

        public Running(String script) throws Exception
        {
            // Port 0 lets the OS pick a free port, and init later gives this port to the auction
            // as its cache address.
            final ServerSocket cacheSocket = new ServerSocket(0);
            final Log log = new Log(3, Files.createTempDirectory("auction").toString(), "auction.log", true);
            // The accept runs on its own thread and is started before init, so the auction's
            // connection to the cache is taken whenever it opens. The reader then feeds each
            // packet to consumePacket until the stream ends, and an IOException just ends the
            // thread.
            new Thread() {
                public void run() {
                    try {
                        new SocketReadPacketProducer(Running.this, log, cacheSocket.accept()).run();
                    } catch (IOException e) {
                    }
                }
            }.start();
            // The auction's own listening port, to which the agent-manager connection below
            // connects.
            port = TestSystem.freePort();
            // Auction ID 1 matches the auctionID that bid writes into every message, and the
            // script's elements sit in the same defauction as the buyer and seller lists.
            auction.init(1, "<defauction><buyers>1:3</buyers><sellers>2</sellers>" + script + "</defauction>",
                         port, "localhost", cacheSocket.getLocalPort(), System.currentTimeMillis(), log);
            new Thread(auction).start();
            agentManager = new HostMessenger("localhost", port);
        }

        public void consumePacket(String packet)
        {
            try {
                // The packet is trimmed before parsing, so whitespace or line ends around it do
                // not break the parse.
                Element e = new SAXBuilder().build(new StringReader(packet.trim())).getRootElement();
                synchronized (cache) {
                    cache.add(e);
                }
            } catch (Exception ex) {
                fail("not XML: " + packet);
            }
        }

        /** A bid as the agent manager forwards it. */
        public void bid(String root, int agent, int id, String bidString, String extra) throws IOException
        {
            // extra goes after expireMode and before auctionID. The replaceBid tests pass bidID
            // and bidHash there, and the multi-attribute tests pass their offer sets there with an
            // empty bidString.
            agentManager.send("<" + root + "><agentID>" + agent + "</agentID><bidString>" + bidString
                              + "</bidString><divisible>1</divisible><expireTime>0</expireTime><expireMode>0</expireMode>"
                              + extra + "<auctionID>1</auctionID><agentID>" + agent + "</agentID><messageID>" + id
                              + "</messageID></" + root + ">");
        }

        /** The messages to the cache with that root, once there are n of them (waits at most 5 s). */
        public List sent(String root, int n) throws InterruptedException
        {
            // Polls up to 100 times at 50 ms, about 5 s, copying the matches under the lock each
            // round. It returns every match, which may be more than n; with n of 0 it returns at
            // once with whatever has arrived.
            for (int t = 0; t < 100; t++) {
                List found = new ArrayList();
                synchronized (cache) {
                    for (int i = 0; i < cache.size(); i++)
                        if (((Element)cache.get(i)).getName().equals(root))
                            found.add(cache.get(i));
                }
                if (found.size() >= n)
                    return found;
                Thread.sleep(50);
            }
            fail("fewer than " + n + " " + root);
            return null;
        }

        /** The last putBid reported for a bid id. */
        public Element bidReport(int id, int n) throws InterruptedException
        {
            for (int t = 0; t < 100; t++) {
                // n of 0 makes sent return at once, so the waiting happens in this loop. For a bid
                // with several reports, bidReport(11, 2) waits for bid 11's second report and
                // returns the latest one.
                List bids = sent("putBid", 0);
                List mine = new ArrayList();
                for (int i = 0; i < bids.size(); i++)
                    if (((Element)bids.get(i)).getChildTextTrim("bidID").equals("" + id))
                        mine.add(bids.get(i));
                if (mine.size() >= n)
                    return (Element)mine.get(mine.size() - 1);
                Thread.sleep(50);
            }
            fail("bid " + id + " not reported " + n + " times");
            return null;
        }
    }

    /**
     * Continuous matching: each valid bid triggers a clear and then a quote, in that order.
     */
    private static final String CDA = "<matching_fn>earliest</matching_fn>"
        + "<trigger><when>validBid</when><action>clear</action><action>quote</action></trigger>";

    @Test
    public void crossingBidsTradeAtTheEarlierBidsPriceAndAQuoteFollows() throws Exception
    {
        Running r = new Running(CDA);
        // The sell is waited for before the buy goes in, so it is in the book first, and the trade
        // then takes the sell's 10.0 rather than the buy's 12.0.
        r.bid("submitBid", 2, 10, "((-2 10.0))", "");
        r.bidReport(10, 1);
        r.bid("submitBid", 1, 11, "((3 12.0))", "");

        Element trans = (Element)r.sent("putTrans", 1).get(0);
        assertEquals("1", trans.getChildTextTrim("buyerID"));
        assertEquals("2", trans.getChildTextTrim("sellerID"));
        assertEquals("2", trans.getChildTextTrim("quantity"));
        assertEquals(10.0, Double.parseDouble(trans.getChildTextTrim("price")), 0);

        // Buying 3 against the 2 offered leaves 1 unit at 12.0 in the buy's reported bid string.
        Element buy = r.bidReport(11, 2);
        assertEquals("4", buy.getChildTextTrim("processingState"));
        assertEquals("((1 12.0))", buy.getChildTextTrim("bidString"));
        Element sell = r.bidReport(10, 2);
        assertEquals("4", sell.getChildTextTrim("processingState"));
        assertTrue(!sell.getChildTextTrim("timeClosed").equals("0"));

        // There is one quote per valid bid, so at least two. The last one follows the trade: it
        // shows the remaining buy at 12.0 and an ask of -1, since the whole sell was filled.
        List quotes = r.sent("putQuote", 2);
        Element quote = (Element)quotes.get(quotes.size() - 1);
        Quote q = new Quote(quote);
        assertEquals(12.0, q.lastBidPrice.doubleValue(), 0);
        assertEquals(-1.0, q.lastAskPrice.doubleValue(), 0);
        r.auction.shutdown();
    }

    @Test
    public void uniformClearAtCloseThenTheAuctionStops() throws Exception
    {
        // The uniform clear runs only at close, after 1500 ms. With buys at 10 and 8 against asks
        // at 4, 6 and 9, two units cross, and the asserted 7.0 lies midway between the last
        // matched buy at 8 and the last matched ask at 6, fitting pricing_k 0.5.
        Running r = new Running("<matching_fn>uniform</matching_fn><pricing_k>0.5</pricing_k>"
                                + "<trigger><when>time &gt; 1500</when><action>close</action></trigger>");
        r.bid("submitBid", 2, 1, "((-1 4.0)(-1 6.0)(-1 9.0))", "");
        r.bid("submitBid", 1, 2, "((1 10.0))", "");
        r.bid("submitBid", 3, 3, "((1 8.0))", "");

        List trans = r.sent("putTrans", 2);
        for (int i = 0; i < trans.size(); i++)
            assertEquals(7.0, Double.parseDouble(((Element)trans.get(i)).getChildTextTrim("price")), 0);
        assertEquals(2, trans.size());
        assertNotNull(r.sent("auctionClosed", 1));
        // Gives the auction time to close its listening socket, after which a connect must fail.
        Thread.sleep(200);
        try {
            new Socket("localhost", r.port).close();
            fail("a closed auction still listens");
        } catch (IOException e) {
        }
    }

    @Test
    public void bidsBreakingTheRulesAreRejectedWithTheirReasons() throws Exception
    {
        Running r = new Running(CDA + "<bid_dominance_buy>ascending</bid_dominance_buy>");
        // The bid string is missing its closing parentheses.
        r.bid("submitBid", 1, 1, "((2 5.0", "");
        assertEquals("2", r.bidReport(1, 1).getChildTextTrim("rejectReason"));
        // Agent 2 is the definition's only seller, so it sends a buy; next, buyer 1 sends a sell.
        r.bid("submitBid", 2, 2, "((1 5.0))", "");
        assertEquals("7", r.bidReport(2, 1).getChildTextTrim("rejectReason"));
        r.bid("submitBid", 1, 3, "((-1 5.0))", "");
        assertEquals("8", r.bidReport(3, 1).getChildTextTrim("rejectReason"));
        // Bid 3 was rejected, so there is nothing valid for this replacement to replace.
        r.bid("replaceBid", 1, 4, "((2 6.0))", "<bidID>3</bidID><bidHash>((2 5.0))</bidHash>");
        assertEquals("13", r.bidReport(4, 1).getChildTextTrim("rejectReason"));

        r.bid("submitBid", 1, 5, "((2 5.0))", "");
        assertEquals("2", r.bidReport(5, 1).getChildTextTrim("processingState"));
        // The bidHash does not match bid 5's current string ((2 5.0)).
        r.bid("replaceBid", 1, 6, "((2 6.0))", "<bidID>5</bidID><bidHash>((1 5.0))</bidHash>");
        assertEquals("20", r.bidReport(6, 1).getChildTextTrim("rejectReason"));
        // The hash is right, but the quantity falls from 2 to 1 under ascending buy dominance. Bid
        // 8 instead keeps 2 units and raises the price, and it is accepted.
        r.bid("replaceBid", 1, 7, "((1 5.0))", "<bidID>5</bidID><bidHash>((2 5.0))</bidHash>");
        assertEquals("21", r.bidReport(7, 1).getChildTextTrim("rejectReason"));
        r.bid("replaceBid", 1, 8, "((2 6.0))", "<bidID>5</bidID><bidHash>((2 5.0))</bidHash>");
        assertEquals("2", r.bidReport(8, 1).getChildTextTrim("processingState"));
        r.auction.shutdown();
    }

    @Test
    public void aBidThatGivesUpWhatItWinsAtTheQuoteIsRejected() throws Exception
    {
        // Each valid bid brings a quote but never a clear, so the sell at 5.0 and the buy at 8.0
        // both stay in the book.
        Running r = new Running("<matching_fn>uniform</matching_fn><bid_btq>1</bid_btq>"
                                + "<trigger><when>validBid</when><action>quote</action></trigger>");
        r.bid("submitBid", 2, 1, "((-2 5.0))", "");
        r.bid("submitBid", 1, 2, "((2 8.0))", "");
        // Waits for four quotes, so the book holding both bids has been quoted before the buyer's
        // next bid is judged.
        r.sent("putQuote", 4);
        // Asking for 1 unit while the quote gives this buyer 2 at 8.0 is refused. Asking for 3
        // units at 6.0 still covers the 2 units offered at 5.0 and is accepted.
        r.bid("submitBid", 1, 3, "((1 8.0))", "");
        assertEquals("15", r.bidReport(3, 1).getChildTextTrim("rejectReason"));
        r.bid("submitBid", 1, 4, "((3 6.0))", "");
        assertEquals("2", r.bidReport(4, 1).getChildTextTrim("processingState"));
        r.auction.shutdown();
    }

    @Test
    public void inactivityAndConstantTriggersLoadAndBidsGoBeforeTriggersDueWithThem() throws Exception
    {
        // Neither trigger fires during the test: one needs 60 s of inactivity and the other a
        // clear above 10, which a lone sell never makes. The accepted bid shows that the script
        // loaded with both triggers.
        Running r = new Running(CDA + "<trigger><when>inactivity &gt;= 60000</when><action>quote</action></trigger>"
                                + "<trigger><when>lastClearPrice &gt; 10</when><action>close</action></trigger>");
        r.bid("submitBid", 2, 1, "((-2 10.0))", "");
        assertEquals("2", r.bidReport(1, 1).getChildTextTrim("processingState"));
        r.auction.shutdown();

        // A bid and a trigger carry the same time, 5000. The bid must sort first whichever side
        // compareTo is called on, so a bid is handled before a trigger that falls due at the same
        // moment.
        Message bid = new Message(new ab3d.util.TimeStamp(5000));
        TriggerPredicate close = new TriggerPredicate("time >= 5000", null);
        close.timestamp = bid.timestamp;
        assertTrue(bid.compareTo(close) < 0);
        assertTrue(close.compareTo(bid) > 0);
    }
}
