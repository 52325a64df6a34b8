/*
 * Runs a shortened mkids game with four agents. Two dummy agents and the MARG agent run in
 * separate AgentLoader processes, while the test logs in again as agent 2 to send a commit of its
 * own. Once the archived HTML page appears, it checks the log for purchases by agents 1 and 2 from
 * seller -501 and recomputes each agent's score from alloc.xml as the summed value of its valid
 * commitments. Rescoring through mkidsScorer's main must give an identical file, and agent 3's
 * plan file must exist in bin.
 */
package ab3d.games.mkids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ab3d.TestSystem;
import ab3d.agent.Agent;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

/**
 * A shortened mkids game: the system's seller sells, two mkidsDummyAgents buy and commit tasks,
 * an mkidsMARGAgent (a member who may not bid) plans through the AMPL stand-in, and a commit made
 * before its parent task is done is scored invalid.
 */
public class MkidsGameTest
{
    private static List children(Element e, String path)
    {
        // Follows every name but the last with getChild and returns all children with the last
        // name, so a missing element along the path throws a NullPointerException.
        String[] names = path.split("/");
        for (int i = 0; i < names.length - 1; i++)
            e = e.getChild(names[i]);
        return e.getChildren(names[names.length - 1]);
    }

    @Test
    public void dummyAgentsCommitTasksThatTheScorerJudges() throws Exception
    {
        TestSystem sys = new TestSystem();
        sys.startSystemManager();
        sys.startSupervisor();
        String game = sys.gameCopy("games/mkids/mkids.xml", "games/mkids/test.xml", new String[] {
            "gameLen", "50000", "phaseOneEndTime", "20000", "msPerSlot", "5000", "totalAgents", "4"});
        // Agents 1, 2 and 3 take part alongside -501, which the log checks below find as the
        // seller.
        int id = sys.createGame(game, "1:2:-501:3", System.currentTimeMillis() + 2000);
        Process dummies = sys.start("ab3d.agent.AgentLoader", new String[] {
            "ab3d.games.mkids.mkidsDummyAgent", "agent", "1", "2", "localhost", "" + sys.amPort, "agent.conf"});
        Process marg = sys.start("ab3d.agent.AgentLoader", new String[] {
            "ab3d.games.mkids.mkidsMARGAgent", "agent", "3", "3", "localhost", "" + sys.amPort, "agent.conf"});

        // agent 2 commits, to slot 1, a task that requires another: its parent cannot be done earlier
        Agent agent2 = new TestSystem.TestAgent().login(sys.amPort, "agent2", "agent");
        for (int i = 0; i < 100 && !agent2.nextGame(); i++)
            Thread.sleep(100);
        // Keeps the last listed task with a positive requiredTask; the assert below fails if no
        // task has one.
        int child = 0;
        for (Iterator it = children(agent2.getGameParams(agent2.gameID), "taskPreferences/list/taskPrefTuple").iterator(); it.hasNext();) {
            Element t = (Element)it.next();
            if (Integer.parseInt(t.getChildTextTrim("requiredTask")) > 0)
                child = Integer.parseInt(t.getChildTextTrim("taskID"));
        }
        assertTrue(child > 0);
        // Sent as a raw addCommitInfo element on agent 2's own messenger, not as a bid.
        agent2.messenger.sendReply("<addCommitInfo><task>" + child + "</task><slot>1</slot></addCommitInfo>");

        File archive = new File(sys.dir, "past_games/" + id);
        TestSystem.waitForFile(new File(archive, id + ".html"), 90);
        // The loader processes are stopped only after the archive is complete, so they stay in the
        // game to its end.
        dummies.destroy();
        marg.destroy();
        String log = new String(Files.readAllBytes(new File(archive, "ab3d.log").toPath()));
        assertTrue(log.matches("(?s).*<buyerID>1</buyerID><sellerID>-501</sellerID>.*"));
        assertTrue(log.matches("(?s).*<buyerID>2</buyerID><sellerID>-501</sellerID>.*"));

        Element scored = new SAXBuilder().build(new File(archive, "alloc.xml")).getRootElement();
        int commits = 0;
        for (Iterator a = children(scored, "commitments/list/agentTuple").iterator(); a.hasNext();) {
            Element agent = (Element)a.next();
            String agentID = agent.getChildTextTrim("agentID");
            // Maps task ID to value from this agent's preferences, both kept as strings until a
            // valid commitment adds its value to the score.
            HashMap values = new HashMap();
            for (Iterator p = children(scored, "preferences/list/agentTuple").iterator(); p.hasNext();) {
                Element prefs = (Element)p.next();
                if (prefs.getChildTextTrim("agentID").equals(agentID))
                    for (Iterator t = children(prefs, "list/taskPrefTuple").iterator(); t.hasNext();) {
                        Element task = (Element)t.next();
                        values.put(task.getChildTextTrim("taskID"), task.getChildTextTrim("value"));
                    }
            }
            // the score is the value of the valid commitments
            double score = 0;
            for (Iterator c = children(agent, "list/commitmentTuple").iterator(); c.hasNext();) {
                Element commit = (Element)c.next();
                String task = commit.getChildTextTrim("taskID");
                // The planted commit must be scored invalid and is left out of the count, so
                // commits > 0 below needs at least one other commitment from any agent.
                if (agentID.equals("2") && task.equals("" + child))
                    assertEquals("no", commit.getChildTextTrim("valid"));
                else
                    commits++;
                if (commit.getChildTextTrim("valid").equals("yes"))
                    score += Double.parseDouble((String)values.get(task));
            }
            assertEquals(score, Double.parseDouble(agent.getChildTextTrim("Score")), 0);
        }
        assertTrue(commits > 0);

        // scored again by mkidsScorer's main, from bin/
        String first = new String(Files.readAllBytes(new File(archive, "alloc.xml").toPath()));
        new File(archive, "alloc.xml").delete();
        sys.run("ab3d.games.mkids.mkidsScorer", new String[] {"" + id});
        // The rerun must reproduce the earlier alloc.xml exactly as text.
        assertEquals(first, new String(Files.readAllBytes(new File(archive, "alloc.xml").toPath())));

        File plan = new File(sys.bin, "mkids_p_" + id + "_agent3.alloc");
        assertTrue(plan.exists());
        // The MARG agent's plan file must hold more than six lines.
        assertTrue(Files.readAllLines(plan.toPath()).size() > 6);
    }
}
