/*
 * Starts one system manager for all tests after writing game_data/test.xml, a game with only a
 * gameLen that the scheduling tests name. Tests talk to the scheduler through sys.schedule and
 * read answers with value, which takes the text between the first opening and first closing tag of
 * a name; agents log in on the agent-manager port. The last test starts separate SystemManager
 * programs through sys.run, since its error paths exit.
 */
package ab3d.systemmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ab3d.TestSystem;
import ab3d.agent.Agent;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.Test;

/** The system manager started from the shipped settings: its scheduler and agent-manager ports. */
public class SystemManagerTest
{
    static TestSystem sys;

    @BeforeClass
    public static void start() throws Exception
    {
        sys = new TestSystem();
        FileWriter w = new FileWriter(new File(sys.dir, "game_data/test.xml"));
        // A gameLen of 60000 makes two games whose starts are 30000 apart overlap.
        w.write("<game>\n<gameLen>60000</gameLen>\n</game>\n");
        w.close();
        sys.startSystemManager();
    }

    private static String value(String xml, String tag)
    {
        int i = xml.indexOf("<" + tag + ">");
        // Null when the tag is missing; e.g. for 'id' the value starts at i + 4, just past '<id>'.
        return i == -1 ? null : xml.substring(i + tag.length() + 2, xml.indexOf("</" + tag + ">"));
    }

    @Test
    public void createdUserLogsInAndAWrongPasswordIsRefused() throws Exception
    {
        // Status 0 means created; creating the same name again gives 11 even with another
        // password.
        String reply = sys.schedule("<createUser><name>carol</name><password>secret</password><email>c@x</email></createUser>");
        assertEquals("0", value(reply, "commandStatus"));
        int id = Integer.parseInt(value(reply, "id"));
        assertEquals("11", value(sys.schedule("<createUser><name>carol</name><password>x</password><email>c@x</email></createUser>"), "commandStatus"));

        Agent agent = new TestSystem.TestAgent().login(sys.amPort, "carol", "secret");
        // Login yields the id the scheduler returned; a wrong password makes auth false with last
        // status 6, and an unknown name also fails.
        assertEquals(id, agent.agentID.intValue());
        assertFalse(agent.auth("carol", "wrong"));
        assertEquals(6, agent.lastCommandStatus());
        assertFalse(agent.auth("nobody", "secret"));
    }

    @Test
    public void overlappingGamesConflict() throws Exception
    {
        // An hour ahead so the game never starts during the test; the second request, 30000 later,
        // falls within the first game's gameLen of 60000 and gets 10.
        long start = System.currentTimeMillis() + 3600000L;
        String first = sys.schedule("<createGame><gameFile>test.xml</gameFile><players>1:2</players><startTime>" + start + "</startTime></createGame>");
        assertEquals("0", value(first, "commandStatus"));
        String second = sys.schedule("<createGame><gameFile>test.xml</gameFile><players>1:2</players><startTime>" + (start + 30000) + "</startTime></createGame>");
        assertEquals("10", value(second, "commandStatus"));
        // A request without startTime gets 2, and an unknown game file gets 9.
        assertEquals("2", value(sys.schedule("<createGame><gameFile>test.xml</gameFile><players>1:2</players></createGame>"), "commandStatus"));
        assertEquals("9", value(sys.schedule("<createGame><gameFile>none.xml</gameFile><players>1</players><startTime>" + start + "</startTime></createGame>"), "commandStatus"));

        String list = sys.schedule("<gameList/>");
        assertTrue(list.indexOf("<gameID>" + value(first, "gameID") + "</gameID>") != -1);
        // Exactly one <nextGame> tag: its first and last positions must match.
        assertEquals(list.indexOf("<nextGame>"), list.lastIndexOf("<nextGame>"));
        // With no game running, runningGame answers 8.
        assertEquals("8", value(sys.schedule("<runningGame/>"), "commandStatus"));
    }

    @Test
    public void theSchedulerOutlivesAClientThatLeavesBeforeItsReply() throws Exception
    {
        // The request ends with a NUL byte; linger 0 makes close reset the connection, so the
        // scheduler's reply has nowhere to go, and after 500 ms it must still answer a fresh
        // request.
        java.net.Socket s = new java.net.Socket("localhost", sys.gsPort);
        s.getOutputStream().write("<gameList/>\0".getBytes());
        s.setSoLinger(true, 0);
        s.close();
        Thread.sleep(500);
        assertEquals("0", value(sys.schedule("<gameList/>"), "commandStatus"));
    }

    @Test
    public void skeletonAgentsLoadAndLogIn() throws Exception
    {
        ab3d.util.Log log = new ab3d.util.Log(2, new File(sys.dir, "logs").getPath(), "agents.log", true);
        String conf = new File(sys.bin, "agent.conf").getPath();
        new ab3d.agent.AgentLoader().runAgents("ab3d.games.MAdemo.MAdemoAgent", "agent", "3", "3", "localhost", "" + sys.amPort, conf, log);
        new ab3d.agent.AgentLoader().runAgents("ab3d.games.mkids.mkidsRHOAgent", "agent", "4", "4", "localhost", "" + sys.amPort, conf, log);
        // the agent manager replies before it logs the login: wait (at most 5 s) for both lines
        String three = "agent authed (name/id): agent3/3", four = "agent authed (name/id): agent4/4", sm = "";
        // Reads the log at once, then every 100 ms.
        for (int i = 0; i < 50 && (sm.indexOf(three) == -1 || sm.indexOf(four) == -1); i++) {
            if (i > 0)
                Thread.sleep(100);
            sm = new String(java.nio.file.Files.readAllBytes(new File(sys.dir, "logs/sysman.log").toPath()));
        }
        assertTrue(sm.indexOf(three) != -1);
        assertTrue(sm.indexOf(four) != -1);
    }

    /** Job 1's error paths, in a JVM of their own: they exit. */
    @Test
    public void wrongArgumentsExitOneAndABadConfigExitsEleven() throws Exception
    {
        // No arguments exits with 1.
        assertEquals(1, sys.run("ab3d.systemmanager.SystemManager", new String[0]));
        java.util.Properties p = sys.load("sysman.conf");
        // A log directory that does not exist makes startup exit with 11; store writes the changed
        // properties to bad.conf and its path is passed as the argument.
        p.setProperty("SYSTEM_MANAGER_LOG_DIR", new File(sys.dir, "missing").getPath());
        assertEquals(11, sys.run("ab3d.systemmanager.SystemManager", new String[] {sys.store(p, "bad.conf")}));
    }

}
