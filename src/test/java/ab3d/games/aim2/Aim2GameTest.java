/*
 * Runs an aim2 game cut to a length of 8000 for agents 1 and 2, in which agent 2 offers one unit
 * at 30.0 and agent 1 bids 40.0 for it in auction 1. The test then waits for the game's HTML page
 * in the archive and reads alloc.xml. For each agent it rebuilds the utility from the task slots
 * and the matching preferences and checks the expense of the trade. Finally it deletes alloc.xml
 * and runs the scorer's main, which must write the file again.
 */
package ab3d.games.aim2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ab3d.TestSystem;
import ab3d.agent.Agent;
import ab3d.auction.PQBid;
import ab3d.auction.Price;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

/**
 * A shortened aim2 game in which agent 2 sells agent 1 an air unit, scored by aim2Scorer in the
 * server and again from its main.
 */
public class Aim2GameTest
{
    private static double sum(Element e, String path)
    {
        // Parses the trimmed text of one named child as a double; nothing is added up here.
        return Double.parseDouble(e.getChildTextTrim(path));
    }

    @Test
    public void theScorerSchedulesEachAgentsTasksWithWhatItHolds() throws Exception
    {
        TestSystem sys = new TestSystem();
        sys.startSystemManager();
        sys.startSupervisor();
        String game = sys.gameCopy("games/aim2/aim2.xml", "games/aim2/test.xml", new String[] {"gameLen", "8000"});
        int id = sys.createGame(game, "1:2", System.currentTimeMillis() + 2000);
        Agent buyer = new TestSystem.TestAgent().login(sys.amPort, "agent1", "agent");
        Agent seller = new TestSystem.TestAgent().login(sys.amPort, "agent2", "agent");
        for (int i = 0; i < 100 && !seller.nextGame(); i++)
            Thread.sleep(100);
        PQBid sell = new PQBid();
        sell.addPoint(-1, new Price(30.0));
        seller.submitBid(sell, new Integer(1));
        PQBid buy = new PQBid();
        buy.addPoint(1, new Price(40.0));
        buyer.submitBid(buy, new Integer(1));

        File archive = new File(sys.dir, "past_games/" + id);
        TestSystem.waitForFile(new File(archive, id + ".html"), 30);
        Element scored = new SAXBuilder().build(new File(archive, "alloc.xml")).getRootElement();
        List allocs = scored.getChild("allocations").getChild("list").getChildren("agentTuple");
        assertEquals(2, allocs.size());
        for (Iterator it = allocs.iterator(); it.hasNext();) {
            Element alloc = (Element)it.next();
            String agent = alloc.getChildTextTrim("agentID");
            // the utility is the value of the tasks that finish in some slot
            Element prefs = null;
            for (Iterator p = scored.getChild("preferences").getChild("list").getChildren().iterator(); p.hasNext();) {
                Element a = (Element)p.next();
                if (a.getChildTextTrim("agentID").equals(agent))
                    prefs = a;
            }
            double value = 0;
            List tasks = alloc.getChild("list").getChildren();
            for (int t = 0; t < 5; t++) {
                // Tasks and preferences are paired by position, so the t-th task in the allocation
                // is judged against the t-th preference. A slot of 0 adds no value but must still
                // lie within the deadline.
                int slot = Integer.parseInt(((Element)tasks.get(t)).getChildTextTrim("finishOn"));
                Element pref = (Element)prefs.getChild("list").getChildren().get(t);
                assertTrue(slot <= Integer.parseInt(pref.getChildTextTrim("deadline")));
                if (slot > 0)
                    value += sum(pref, "value");
            }
            assertEquals(value, sum(alloc, "utility"), 0);
            // The trade is settled at 30.0, so the buyer's expense is 30.0 and the seller's is
            // -30.0.
            assertEquals(agent.equals("1") ? 30.0 : -30.0, sum(alloc, "expense"), 0);
        }

        new File(archive, "alloc.xml").delete();
        sys.run("ab3d.games.aim2.aim2Scorer", new String[] {"" + id});
        assertTrue(new File(archive, "alloc.xml").exists());
    }
}
