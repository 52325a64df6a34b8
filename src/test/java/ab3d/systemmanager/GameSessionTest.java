package ab3d.systemmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ab3d.TestSystem;
import ab3d.agent.Agent;
import ab3d.auction.PQBid;
import ab3d.auction.Price;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Short games one after another, each with a CDA (auction 1), on an auction supervisor that runs
 * in a program of its own: the agent manager's answers during a game, and a supervisor restarted
 * between games.
 */
public class GameSessionTest
{
    static TestSystem sys;
    static String game, supervisorConf;
    static Process supervisor;

    @BeforeClass
    public static void start() throws Exception
    {
        sys = new TestSystem();
        sys.startSystemManager();
        supervisorConf = sys.supervisorConf();
        supervisor = startSupervisor();
        game = sys.gameCopy("games/cdatest/cdatest.xml", "games/cdatest/short.xml", new String[] {"gameLen", "4000"});
    }

    private static Process startSupervisor() throws Exception
    {
        Process p = sys.start("ab3d.auctionsupervisor.AuctionSupervisor", new String[] {supervisorConf});
        TestSystem.waitForPort(Integer.parseInt(sys.load("supervisor.conf").getProperty("AUCTION_SUPERVISOR_PORT")));
        return p;
    }

    /** The archived ab3d.log of the game, once it has ended (waits at most 20 s). */
    private static String ended(int id) throws Exception
    {
        File log = new File(sys.dir, "past_games/" + id + "/ab3d.log");
        TestSystem.waitForFile(log, 20);
        return new String(Files.readAllBytes(log.toPath()));
    }

    private static Agent login(String name)
    {
        return new TestSystem.TestAgent().login(sys.amPort, name, "agent");
    }

    @Test
    public void withdrawBidTakesTheBidOutOfTheBook() throws Exception
    {
        int id = sys.createGame(game, "1:2", System.currentTimeMillis() + 1500);
        Agent buyer = login("agent1"), seller = login("agent2");
        TestSystem.waitForGame(buyer);
        PQBid buy = new PQBid();
        buy.addPoint(2, new Price(5.0));
        buyer.submitBid(buy, new Integer(1));
        assertEquals(5.0, TestSystem.quote(seller, 1, 5.0, -1).lastBidPrice.doubleValue(), 0);

        String reply = buyer.messenger.sendReply("<withdrawBid><auctionID>1</auctionID></withdrawBid>");
        assertTrue(reply, reply.indexOf("<commandStatus>0</commandStatus>") != -1);
        assertEquals(-1, TestSystem.quote(seller, 1, -1, -1).lastBidPrice.doubleValue(), 0);
        ended(id);
    }

    @Test
    public void nextGameTellsOnlyTheListedPlayersThatTheyPlay() throws Exception
    {
        int id = sys.createGame(game, "3:4:-501", System.currentTimeMillis() + 1500);
        Agent player = login("agent3"), other = login("agent1");
        TestSystem.waitForGame(player);
        assertTrue(other.nextGame());
        assertEquals(-1, other.gameID.intValue());
        assertTrue(player.nextGame());
        assertEquals(id, player.gameID.intValue());
        ended(id);
    }

    @Test
    public void aRestartedSupervisorServesTheNextGame() throws Exception
    {
        ended(sys.createGame(game, "1:2", System.currentTimeMillis() + 1500));
        supervisor.destroy();
        assertTrue(supervisor.waitFor(10, TimeUnit.SECONDS));
        supervisor = startSupervisor();
        String log = ended(sys.createGame(game, "1:2", System.currentTimeMillis() + 1500));
        assertTrue(log.indexOf("<auctionClosed>") != -1);
    }
}
