package ab3d.games.sampleGame;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ab3d.TestSystem;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A whole sampleGame game (7 minutes: the agent's times are fixed in its code) played by two
 * sampleGameDummyAgents started by AgentLoader, against the system's mkids seller.
 */
public class SampleGameTest
{
    @Test
    public void dummyAgentsBuyAndCommitTasks() throws Exception
    {
        TestSystem sys = new TestSystem();
        sys.startSystemManager();
        sys.startSupervisor();
        int id = sys.createGame("games/sampleGame/sampleGame.xml", "1:2:-501", System.currentTimeMillis() + 2000);
        Process agents = sys.start("ab3d.agent.AgentLoader", new String[] {
            "ab3d.games.sampleGame.sampleGameDummyAgent", "agent", "1", "2", "localhost", "" + sys.amPort, "agent.conf"});

        File archive = new File(sys.dir, "past_games/" + id);
        TestSystem.waitForFile(new File(archive, id + ".html"), 480);
        agents.destroy();
        String log = new String(Files.readAllBytes(new File(archive, "ab3d.log").toPath()));
        assertTrue(log.matches("(?s).*<buyerID>1</buyerID><sellerID>-501</sellerID>.*"));
        assertTrue(log.matches("(?s).*<buyerID>2</buyerID><sellerID>-501</sellerID>.*"));
        // phase one buys for slot 1 on: no withdrawal reaches auction 0
        assertFalse(new String(Files.readAllBytes(new File(sys.dir, "logs/agents.log").toPath())).contains("no bid retracting"));

        String scored = new String(Files.readAllBytes(new File(archive, "alloc.xml").toPath()));
        assertTrue(scored, scored.contains("<valid>yes</valid>"));
    }
}
