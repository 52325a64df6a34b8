package ab3d.auction;

import static org.junit.Assert.assertEquals;

import ab3d.TestSystem;
import ab3d.agent.Agent;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What agents' getQuote answers in a game of a CDA (auction 1) and an XOR auction that quotes each
 * agent apart (auction 2): the supervisor's auctions quote through the system cache, and the agent
 * manager answers from it. (That a closed auction says so is checked in GameRunTest.)
 */
public class QuoteTest
{
    static Agent buyer, seller;

    @BeforeClass
    public static void start() throws Exception
    {
        TestSystem sys = new TestSystem();
        File shared = new File(sys.dir, "game_data/shared");
        String xor = new String(Files.readAllBytes(new File(shared, "xor.xml").toPath()));
        Files.write(new File(shared, "xorNonAnonymous.xml").toPath(),
                    xor.replaceFirst("<defauction>", "<defauction><quote_non_anonymous>1</quote_non_anonymous>").getBytes());
        sys.startSystemManager();
        sys.startSupervisor();
        String game = sys.gameCopy("games/cdatest/cdatest.xml", "games/cdatest/quotes.xml",
                                   new String[] {"useAuctions", "games/cdatest/quoteAuctions.xml"});
        sys.createGame(game, "1:2", System.currentTimeMillis() + 2000);
        buyer = new TestSystem.TestAgent().login(sys.amPort, "agent1", "agent");
        seller = new TestSystem.TestAgent().login(sys.amPort, "agent2", "agent");
        TestSystem.waitForGame(buyer);
    }

    @Test
    public void anAgentWhoseBidLeftTheBookGetsTheCurrentQuote() throws Exception
    {
        Integer cda = new Integer(1);
        PQBid buy = new PQBid();
        buy.addPoint(3, new Price(11.0));
        Bid bought = buyer.submitBid(buy, cda);
        assertEquals(11.0, TestSystem.quote(buyer, 1, 11.0, -1).lastBidPrice.doubleValue(), 0);
        PQBid sell = new PQBid();
        sell.addPoint(-5, new Price(9.5));
        seller.submitBid(sell, cda);
        assertEquals(4, TestSystem.reported(buyer, bought, 4).procState.intValue());

        Quote q = TestSystem.quote(buyer, 1, -1, 9.5);
        assertEquals(-1, q.lastBidPrice.doubleValue(), 0);
        assertEquals(9.5, q.lastAskPrice.doubleValue(), 0);
        assertEquals(0, q.hqw.intValue());
    }

    @Test
    public void anXorAuctionsQuoteForAnAgentLeavesOutItsOwnBid() throws Exception
    {
        Integer xor = new Integer(2);
        PQBid sell = new PQBid();
        sell.addPoint(-3, new Price(12.0));
        TestSystem.reported(seller, seller.submitBid(sell, xor), 2);
        PQBid buy = new PQBid();
        buy.addPoint(2, new Price(20.0));
        TestSystem.reported(buyer, buyer.submitBid(buy, xor), 2);

        // the buyer sees the sell alone, the seller the buy alone
        Quote b = TestSystem.quote(buyer, 2, 0.0, 12.0), s = TestSystem.quote(seller, 2, 0.0, -1);
        for (int i = 0; i < 50 && s.points.get(new Integer(2)) == null; i++) { // the quote before the buy has the same prices
            Thread.sleep(100);
            s = seller.getQuote(null, xor);
        }
        assertEquals(12.0, ((QuotePoint)b.points.get(new Integer(3))).askprice.doubleValue(), 0);
        assertEquals(20.0, ((QuotePoint)s.points.get(new Integer(2))).bidprice.doubleValue(), 0);
        assertEquals(-1, ((QuotePoint)s.points.get(new Integer(2))).askprice.doubleValue(), 0);
    }
}
