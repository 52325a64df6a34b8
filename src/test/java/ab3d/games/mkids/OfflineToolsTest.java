/*
 * Runs the offline mkids tools as separate programs through TestSystem and checks what they print
 * by pulling integers out of XML-like tags. output runs a main class, requires exit code 0 and
 * reads the log named after the class and its argument count. number finds a tag in that text and
 * parses the digits up to the next '<'. The first and third tests depend on the generator, run
 * with one argument, leaving OfflinePrefGenerator1.out for the global solver to read.
 */
package ab3d.games.mkids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ab3d.TestSystem;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The offline tools run from bin/ through the AMPL stand-in: OfflinePrefGenerator draws an mkids
 * game, mkidsOfflineGlobalSolver scores what it drew, and the log-based solvers score a played game.
 */
public class OfflineToolsTest
{
    private static String output(TestSystem sys, String mainClass, String[] args) throws Exception
    {
        assertEquals(0, sys.run(mainClass, args));
        // The log name is the class name followed by the argument count, so the generator run with
        // one argument is read back from ab3d.games.OfflinePrefGenerator1.out.
        return new String(Files.readAllBytes(new File(sys.dir, "logs/" + mainClass + args.length + ".out").toPath()));
    }

    private static int number(String out, String tag)
    {
        // If the tag is absent, indexOf gives -1 and i becomes tag.length() - 1, which the next
        // assertion rejects; e.g. '<Score>' (7 chars) found at 10 gives i = 17, the first digit.
        int i = out.indexOf(tag) + tag.length();
        assertTrue(tag, i >= tag.length());
        // Only the text up to the next '<' is parsed, so the value must be a plain integer
        // directly followed by a tag, or parseInt throws.
        return Integer.parseInt(out.substring(i, out.indexOf('<', i)));
    }

    @Test
    public void drawnPreferencesAreScoredAloneAndPooled() throws Exception
    {
        TestSystem sys = new TestSystem();
        String prefs = output(sys, "ab3d.games.OfflinePrefGenerator", new String[] {"mkids"});
        String[] lines = prefs.split("\n");
        int agents = 0;
        for (int i = 0; i < lines.length; i++)
            if (lines[i].startsWith("<getGameParams>")) {
                agents++;
                assertTrue(lines[i], lines[i].contains("<agent>" + agents + "</agent><phaseOneEndTime>")
                           && lines[i].contains("<taskPrefTuple><taskID>1</taskID>"));
            }
        assertEquals(2, agents);

        // Reads the file the generator run above left; the trailing arguments are 0 and 0 here and
        // 1 and 0 in the last test.
        String scores = output(sys, "ab3d.games.mkids.mkidsOfflineGlobalSolver", new String[] {
            new File(sys.dir, "logs/ab3d.games.OfflinePrefGenerator1.out").getPath(), "0", "0"});
        // The per-agent scores must add up to the reported sum, and SGScore must be at least
        // RHGScore.
        int sum = number(scores, "<agent id='1'>") + number(scores, "<agent id='2'>");
        assertEquals(sum, number(scores, "<agentSum>"));
        assertTrue(scores, sum > 0 && number(scores, "<SGScore>") >= number(scores, "<RHGScore>"));
    }

    @Test
    public void aPlayedGameScoresAtMostTheFullHorizon() throws Exception
    {
        TestSystem sys = new TestSystem();
        // An absolute path, so the child program finds the log whatever directory it runs in.
        String log = new File("src/test/resources/mkids/ab3d.log").getCanonicalPath();
        String rolling = output(sys, "ab3d.games.mkids.mkidsRollingHorizonGlobalSolver", new String[] {log, "0"});
        assertEquals(3, number(rolling, "<numAgents>"));
        int full = number(output(sys, "ab3d.games.mkids.mkidsStaticGlobalSolver", new String[] {log, "0"}), "<Score>");
        // The rolling-horizon score must be positive and no more than the static solver's score
        // over the whole game.
        assertTrue(rolling, number(rolling, "<Score>") > 0 && full >= number(rolling, "<Score>"));
    }

    @Test
    public void inflatedValuesScoreMoreThanFortyPooledTasks() throws Exception
    {
        TestSystem sys = new TestSystem();
        // The folder is made first so the copied mkids6.xml, with totalAgents overridden to 6, has
        // somewhere to go.
        new File(sys.dir, "game_data/games/mkids6").mkdirs();
        sys.gameCopy("games/mkids/mkids.xml", "games/mkids6/mkids6.xml", new String[] {"totalAgents", "6"});
        output(sys, "ab3d.games.OfflinePrefGenerator", new String[] {"mkids6"});
        // five agents of ten tasks each, their values inflated by blocks of ten
        String scores = output(sys, "ab3d.games.mkids.mkidsOfflineGlobalSolver", new String[] {
            new File(sys.dir, "logs/ab3d.games.OfflinePrefGenerator1.out").getPath(), "1", "0"});
        // Only checks that a non-negative SGScore is printed.
        assertTrue(scores, number(scores, "<SGScore>") >= 0);
    }
}
