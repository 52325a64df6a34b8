/*
 * Shares one TestSystem, system manager and separately started auction supervisor across all
 * tests, set up once in start. Most tests create shortened cdatest games and wait for the game's
 * archived log (ended) before returning. startSupervisor waits for the port from supervisor.conf,
 * so a game created right after finds the supervisor listening; the supervisor field is replaced
 * when a test restarts it. Agents log in on the agent-manager port and send raw XML for commands
 * Agent has no method for.
 */
package ab3d.systemmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ab3d.TestSystem;
import ab3d.agent.Agent;
import ab3d.auction.PQBid;
import ab3d.auction.Price;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Short games one after another, each with a CDA (auction 1), on an auction supervisor that runs
 * in a program of its own: the agent manager's answers during a game, and a supervisor restarted
 * between games.
 */
public class GameSessionTest
{
    /**
     * Set once in start and shared by every test; supervisor is reassigned when a test restarts
     * it.
     */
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
        // A copy with gameLen overridden to 4000, played by the first four tests.
        game = sys.gameCopy("games/cdatest/cdatest.xml", "games/cdatest/short.xml", new String[] {"gameLen", "4000"});
    }

    private static Process startSupervisor() throws Exception
    {
        Process p = sys.start("ab3d.auctionsupervisor.AuctionSupervisor", new String[] {supervisorConf});
        // Blocks until the supervisor's port accepts connections.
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
        // Games start 1500 after now so both agents can log in before the game begins.
        int id = sys.createGame(game, "1:2", System.currentTimeMillis() + 1500);
        Agent buyer = login("agent1"), seller = login("agent2");
        TestSystem.waitForGame(buyer);
        PQBid buy = new PQBid();
        buy.addPoint(2, new Price(5.0));
        buyer.submitBid(buy, new Integer(1));
        // The other agent's quote for auction 1 shows the buyer's 5.0 as the last bid price.
        assertEquals(5.0, TestSystem.quote(seller, 1, 5.0, -1).lastBidPrice.doubleValue(), 0);

        // Withdrawal is sent as raw XML; status 0 means accepted, and the quote's last bid price
        // then reads -1.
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
        // nextGame succeeds for both agents, but only agent3, listed in 3:4:-501, gets the game's
        // id; agent1 gets -1.
        assertTrue(other.nextGame());
        assertEquals(-1, other.gameID.intValue());
        assertTrue(player.nextGame());
        assertEquals(id, player.gameID.intValue());
        ended(id);
    }

    @Test
    public void aRestartedSupervisorServesTheNextGame() throws Exception
    {
        // The first game must end before the supervisor is killed, and the new one listens before
        // the second game is created, whose log must show an auction closing.
        ended(sys.createGame(game, "1:2", System.currentTimeMillis() + 1500));
        supervisor.destroy();
        assertTrue(supervisor.waitFor(10, TimeUnit.SECONDS));
        supervisor = startSupervisor();
        String log = ended(sys.createGame(game, "1:2", System.currentTimeMillis() + 1500));
        assertTrue(log.indexOf("<auctionClosed>") != -1);
    }

    @Test
    public void bidInfoShowsAnAgentItsOwnBidWhateverItsText() throws Exception
    {
        int id = sys.createGame(game, "1:2", System.currentTimeMillis() + 1500);
        Agent buyer = login("agent1"), seller = login("agent2");
        TestSystem.waitForGame(buyer);
        // The bid string is sent with &lt; escaped, so the check below expects it back as '((2
        // <5.0))'.
        String reply = buyer.messenger.sendReply("<submitBid><bidString>((2 &lt;5.0))</bidString><divisible>1</divisible>"
                                                 + "<expireTime>0</expireTime><expireMode>0</expireMode><type>pq</type><auctionID>1</auctionID></submitBid>");
        // Slices out <bidID>...</bidID> inclusive; 8 is the length of '</bidID>'.
        String bidInfo = "<bidInfo>" + reply.substring(reply.indexOf("<bidID>"), reply.indexOf("</bidID>") + 8) + "</bidInfo>";
        // the auction rejects the bid string, and the cache tells its bidder so in well-formed XML
        Element info = null;
        // Polls up to 50 times, 100 ms apart, until processingState is 1; if it never gets there
        // the last reply is still checked below.
        for (int i = 0; i < 50 && (info == null || !"1".equals(info.getChildTextTrim("processingState"))); i++) {
            Thread.sleep(100);
            info = new SAXBuilder().build(new StringReader(buyer.messenger.sendReply(bidInfo))).getRootElement();
        }
        assertEquals("((2 <5.0))", info.getChildTextTrim("bidString"));

        // The same bidInfo from the other agent gets status 15 instead of the bid.
        reply = seller.messenger.sendReply(bidInfo);
        assertTrue(reply, reply.indexOf("<commandStatus>15</commandStatus>") != -1);
        ended(id);
    }

    /** How many auctions the supervisor has stopped, by its log. */
    private static int stopped() throws IOException
    {
        String log = new String(Files.readAllBytes(new File(sys.dir, "logs/supervisor.log").toPath()));
        // Splitting gives one more piece than there are occurrences; e.g. two stops give three
        // pieces, hence -1.
        return log.split("AuctionSupervisor::stop: stopped auction").length - 1;
    }

    @Test
    public void aGameEndsWhenItsSystemAgentIsMissingOrWhenStartingItOutlastsTheGame() throws Exception
    {
        // no system agent -502: the game stops at once, and its auction with it
        String minute = sys.gameCopy("games/cdatest/cdatest.xml", "games/cdatest/minute.xml", new String[] {"gameLen", "60000"});
        // The count is taken before the game; ended returns when the archive log exists, but the
        // supervisor may log the stop later, so the loop polls up to 5 s for the count to change
        // before requiring exactly one more.
        int stopped = stopped();
        ended(sys.createGame(minute, "1:-502", System.currentTimeMillis() + 1500));
        for (int i = 0; i < 50 && stopped() == stopped; i++)
            Thread.sleep(100);
        assertEquals(stopped + 1, stopped());
        // the seller takes longer to start than this game lasts
        String shortest = sys.gameCopy("games/cdatest/cdatest.xml", "games/cdatest/shortest.xml",
                                       new String[] {"gameLen", "1000", "systemAgents", "games/mkids/systemAgents.xml"});
        // The test only requires this game, 1000 long, to be archived.
        ended(sys.createGame(shortest, "-501:1", System.currentTimeMillis() + 1500));
    }

    @Test
    public void aGameWhoseFolderIsTakenIsArchivedAndScoredInAFolderOfItsOwn() throws Exception
    {
        String aim2 = sys.gameCopy("games/aim2/aim2.xml", "games/aim2/short.xml", new String[] {"gameLen", "6000"});
        int id = sys.createGame(aim2, "1:2", System.currentTimeMillis() + 1500);
        // left by an earlier game of the same id
        File taken = new File(sys.dir, "past_games/" + id);
        // Made right after scheduling, before the game ends, so the archive step finds the folder
        // taken.
        taken.mkdirs();
        File archive = null;
        // Scans past_games every 100 ms, up to 300 times, for a folder named id followed by '_'
        // that holds the game's html page.
        for (int i = 0; i < 300 && archive == null; i++) {
            File[] games = new File(sys.dir, "past_games").listFiles();
            for (int g = 0; g < games.length; g++)
                if (games[g].getName().startsWith(id + "_") && new File(games[g], id + ".html").exists())
                    archive = games[g];
            Thread.sleep(100);
        }
        assertTrue(archive != null);
        assertTrue(new File(archive, "alloc.xml").exists());
        TestSystem.waitForFile(new File(archive, "sysman.log." + id), 5);
        // The pre-made folder stays empty: nothing of this game was written to it.
        assertEquals(0, taken.list().length);
    }
}
