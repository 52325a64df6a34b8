/*
 * Plays one shortened tac01 game end to end: a system manager and supervisor are started, the game
 * is scheduled with players 1, 2 and -500, and two agents run in this JVM through AgentLoader.
 * Once the archive's html page appears, the log must show seller -500 in certain auctions and
 * alloc.xml must give each agent a positive utility and expense. alloc.xml is then deleted and
 * rebuilt by runTACScorer in a program of its own, whose list must be as long as the server's.
 */
package ab3d.games.tac01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ab3d.TestSystem;
import ab3d.agent.AgentLoader;
import ab3d.util.Log;

import java.io.File;
import java.nio.file.Files;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

/**
 * A shortened tac01 game: the system's TACSeller sells, two SimpleTACAgents from AgentLoader buy,
 * and tac01Scorer scores the game through the AMPL stand-in (glpsol), in the server and again
 * from runTACScorer's main.
 */
public class Tac01GameTest
{
    @Test
    public void agentsBuyPackagesThatTheScorerValues() throws Exception
    {
        TestSystem sys = new TestSystem();
        sys.startSystemManager();
        sys.startSupervisor();
        // gameCopy overrides gameLen to 15000 and returns the copy's name for createGame.
        String game = sys.gameCopy("games/tac01/tac01.xml", "games/tac01/test.xml", new String[] {"gameLen", "15000"});
        int id = sys.createGame(game, "1:2:-500", System.currentTimeMillis() + 3000);
        new AgentLoader().runAgents("ab3d.agent.SimpleTACAgent", "agent", "1", "2", "localhost", "" + sys.amPort,
                                    new File(sys.bin, "agent.conf").getPath(),
                                    new Log(2, new File(sys.dir, "logs").getPath(), "agents.log", true));

        File archive = new File(sys.dir, "past_games/" + id);
        TestSystem.waitForFile(new File(archive, id + ".html"), 60);
        String log = new String(Files.readAllBytes(new File(archive, "ab3d.log").toPath()));
        // indexOf on '<auctionID>1' has no closing tag, so it also matches ids 10 to 16.
        assertTrue(log.indexOf("<sellerID>-500</sellerID><auctionID>1") != -1 || log.indexOf("<sellerID>-500</sellerID><auctionID>2") != -1);
        // (9|1[0-6]) accepts auction ids 9 through 16 exactly; (?s) lets .* cross lines.
        assertTrue(log.matches("(?s).*<sellerID>-500</sellerID><auctionID>(9|1[0-6])</auctionID>.*"));

        Element alloc = new SAXBuilder().build(new File(archive, "alloc.xml")).getRootElement();
        assertEquals("tac01", alloc.getChildTextTrim("gameType"));
        java.util.List agents = alloc.getChild("list").getChildren("agentTuple");
        assertEquals(2, agents.size());
        for (int i = 0; i < 2; i++) {
            Element agent = (Element)agents.get(i);
            // Both agents must have a positive utility and expense, so each bought something the
            // scorer valued.
            assertTrue(Double.parseDouble(agent.getChildTextTrim("utility")) > 0);
            assertTrue(Double.parseDouble(agent.getChildTextTrim("expense")) > 0);
        }

        // Deleting the file first means the one compared below comes from runTACScorer, whose exit
        // code must be 2.
        new File(archive, "alloc.xml").delete();
        assertEquals(2, sys.run("ab3d.games.tac01.runTACScorer", new String[] {"" + id}));
        assertEquals(alloc.getChild("list").getChildren().size(),
                     new SAXBuilder().build(new File(archive, "alloc.xml")).getRootElement().getChild("list").getChildren().size());
    }
}
