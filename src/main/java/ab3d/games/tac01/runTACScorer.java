package ab3d.games.tac01;

import ab3d.util.AB3DGlobFactory;

// this is for debugging of the tac01Scorer class.

class runTACScorer
{
    public static void main(String args[])
    {
	if (args.length != 1)
	{
	    System.out.println("usage: ab3d.games.tac01.tac01Scorer <game number>");
	    System.exit(0);
	}
	
	tac01Scorer scorer = new tac01Scorer();
	// The game number is appended straight after PAST_GAMES_DIR with no separator, so that setting
	// must end in one. The log, XML and HTML paths all share that game directory.
	String logFilename = AB3DGlobFactory.get(1, "PAST_GAMES_DIR") + args[0] + "/ab3d.log";
	String xmlFilename = AB3DGlobFactory.get(1, "PAST_GAMES_DIR") + args[0] + "/alloc.xml";
	String xslFilename = AB3DGlobFactory.get(1, "GAME_DATA_DIR") + "/games/tac01/tac01.xsl";
	String htmlFilename = AB3DGlobFactory.get(1, "PAST_GAMES_DIR") + args[0] + "/" + args[0] + ".html";
	System.out.println("DEBUG: runTACScorer.main: " + logFilename + "/" + xmlFilename + "/" + xslFilename + "/" + htmlFilename);
	// generateScore writes alloc.xml, and generateHtmlPage reads it as input, so this call has to
	// come first.
	scorer.generateScore(logFilename, xmlFilename);
	scorer.generateHtmlPage(xmlFilename, xslFilename, htmlFilename);
	System.exit(2);
    }
};
