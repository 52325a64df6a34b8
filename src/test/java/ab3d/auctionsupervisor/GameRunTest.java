/*
 * Starts a system manager and a supervisor, schedules a one-auction game for agents 1 and 2 two
 * seconds ahead, and logs both agents in through the agent manager. The seller's bid goes in first
 * and is waited for, so the buyer's bid then trades against it. The test checks the reported bids,
 * a refused sell from the buyer, the quote, each side's transactions and a withdrawal. Last, it
 * waits for the game's logs to be archived under past_games.
 */
package ab3d.auctionsupervisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ab3d.TestSystem;
import ab3d.agent.Agent;
import ab3d.auction.Bid;
import ab3d.auction.PQBid;
import ab3d.auction.Price;
import ab3d.auction.Quote;
import ab3d.auction.Transaction;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

/**
 * A game with one CDA run end to end: system manager and supervisor from the shipped settings,
 * two agents trading through the agent manager, the game archived at its end.
 */
public class GameRunTest
{
    @Test
    public void agentsTradeInAScheduledGameThatIsArchived() throws Exception
    {
        TestSystem sys = new TestSystem();
        sys.startSystemManager();
        sys.startSupervisor();
        int game = sys.createGame("games/cdatest/cdatest.xml", "1:2", System.currentTimeMillis() + 2000);
        Agent buyer = new TestSystem.TestAgent().login(sys.amPort, "agent1", "agent");
        Agent seller = new TestSystem.TestAgent().login(sys.amPort, "agent2", "agent");
        // Polls nextGame for up to about 10 s, until it reports the scheduled game for the buyer.
        for (int i = 0; i < 100 && !buyer.nextGame(); i++)
            Thread.sleep(100);
        assertEquals(game, buyer.gameID.intValue());
        Integer auction = new Integer(1);

        PQBid sell = new PQBid();
        sell.addPoint(-2, new Price(10.0));
        Bid sold = seller.submitBid(sell, auction);
        assertEquals(2, TestSystem.reported(seller, sold, 2).procState.intValue());
        PQBid buy = new PQBid();
        buy.addPoint(3, new Price(12.0));
        // Buying 3 against the 2 offered fills 2 units at the sell's 10.0 and leaves ((1 12.0)).
        // The quote below then gives 12.0 as the last bid and 10.0 as the clear price.
        Bid bought = TestSystem.reported(buyer, buyer.submitBid(buy, auction), 4);
        assertEquals(4, bought.procState.intValue());
        assertEquals("((1 12.0))", bought.bidString);

        PQBid notAllowed = new PQBid();
        notAllowed.addPoint(-1, new Price(20.0));
        assertEquals(8, TestSystem.reported(buyer, buyer.submitBid(notAllowed, auction), 1).rejectReason.intValue());

        Quote q = buyer.getQuote(null, auction);
        assertEquals(12.0, q.lastBidPrice.doubleValue(), 0);
        assertEquals(10.0, q.lastClearPrice.doubleValue(), 0);
        Vector bt = buyer.getNewTransactions(), st = seller.getNewTransactions();
        assertEquals(2, ((Transaction)bt.get(0)).quantity.intValue());
        assertEquals(10.0, ((Transaction)bt.get(0)).price.doubleValue(), 0);
        assertEquals(1, ((Transaction)st.get(0)).buyerID.intValue());
        // The seller sees the same trade with a negative quantity. It still recovers its one bid
        // and can withdraw from the auction.
        assertEquals(-2, ((Transaction)st.get(0)).quantity.intValue());
        assertEquals(1, seller.recoverBids().size());
        assertTrue(seller.withdrawBid(auction));

        File archive = new File(sys.dir, "past_games/" + game);
        TestSystem.waitForFile(new File(archive, "sc_game_data.log"), 20);
        TestSystem.waitForFile(new File(archive, "ab3d.log"), 5);
        String log = new String(Files.readAllBytes(new File(archive, "ab3d.log").toPath()));
        assertTrue(log.indexOf("<putTrans>") != -1);
        assertTrue(log.indexOf("<auctionClosed>") != -1);
        // the closed auction's last quote says that it closed
        assertTrue(log.indexOf("<auctionStatus>3</auctionStatus>") != -1);
    }
}
