package ab3d.games.tac01;

import ab3d.util.AB3DGlobFactory;
import ab3d.util.Log;

// this is for debugging of the tac01Scorer class.

class runTACScorer
{
    // run from bin/, with the system manager's settings in sysman.conf
    public static void main(String args[]) throws Exception
    {
	if (args.length != 1)
	{
	    System.out.println("usage: ab3d.games.tac01.runTACScorer <game number>");
	    System.exit(0);
	}
	
	AB3DGlobFactory.init(AB3DGlobFactory.CONFIG, "sysman.conf");
	tac01Scorer scorer = new tac01Scorer();
	scorer.setLog(new Log(2, AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "SYSTEM_MANAGER_LOG_DIR"), "scorer_%.log", true));
	scorer.setScorerDir(AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "SCORER_BIN_DIR"));
	// The log, XML and HTML paths all share the game's directory under PAST_GAMES_DIR.
	String logFilename = AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "PAST_GAMES_DIR") + "/" + args[0] + "/ab3d.log";
	String xmlFilename = AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "PAST_GAMES_DIR") + "/" + args[0] + "/alloc.xml";
	String xslFilename = AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "GAME_DATA_DIR") + "/games/tac01/tac01.xsl";
	String htmlFilename = AB3DGlobFactory.get(AB3DGlobFactory.CONFIG, "PAST_GAMES_DIR") + "/" + args[0] + "/" + args[0] + ".html";
	System.out.println("DEBUG: runTACScorer.main: " + logFilename + "/" + xmlFilename + "/" + xslFilename + "/" + htmlFilename);
	// generateScore writes alloc.xml, and generateHtmlPage reads it as input, so this call has to
	// come first.
	scorer.generateScore(logFilename, xmlFilename);
	scorer.generateHtmlPage(xmlFilename, xslFilename, htmlFilename);
	System.exit(2);
    }
};
