package ab3d;

import ab3d.agent.Agent;
import ab3d.auction.Bid;
import ab3d.auction.Quote;
import ab3d.comm.HostMessenger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * A copy of the shipped bin/ settings in a temporary folder, on free loopback ports, from which
 * the programs run in this JVM (one system manager per JVM: its state is static).
 */
public class TestSystem
{
    public final File dir;
    public final File bin;
    public final int gsPort, amPort, scPort, base;

    public TestSystem() throws IOException
    {
        dir = Files.createTempDirectory("ab3d").toFile();
        bin = new File(dir, "bin");
        new File(dir, "logs").mkdirs();
        new File(dir, "past_games").mkdirs();
        copy(new File("game_data"), new File(dir, "game_data"));
        copy(new File("src/test/resources/game_data"), new File(dir, "game_data"));
        copy(new File("bin"), bin);
        gsPort = freePort();
        amPort = freePort();
        scPort = freePort();
        base = freeBase();

        Properties p = load("sysman.conf");
        p.setProperty("SYSTEM_MANAGER_HOST", "localhost");
        p.setProperty("GAME_SCHEDULER_PORT", "" + gsPort);
        p.setProperty("AGENT_MANAGER_PORT", "" + amPort);
        p.setProperty("SYSTEM_CACHE_PORT", "" + scPort);
        p.setProperty("BASE_AUCTION_PROXY_PORT", "" + base);
        String[] paths = {"SYSTEM_MANAGER_LOG_DIR", "USER_FILE", "COMMAND_STATUS_FILE", "GAME_ID_FILE",
                          "GAME_DATA_DIR", "PAST_GAMES_DIR", "SCORER_BIN_DIR"};
        for (int i = 0; i < paths.length; i++)
            p.setProperty(paths[i], new File(bin, p.getProperty(paths[i])).getCanonicalPath());
        store(p, "sysman.conf");
        p = load("agent.conf");
        p.setProperty("LOG_DIR", new File(dir, "logs").getPath());
        p.setProperty("OPT_BIN_DIR", bin.getPath());
        store(p, "agent.conf");
    }

    /** A copy of a shipped game file under GAME_DATA_DIR, as the file name given, with keys set anew (key, value, ...). */
    public String gameCopy(String gameFile, String copy, String[] keysAndValues) throws IOException
    {
        String game = new String(Files.readAllBytes(new File(dir, "game_data/" + gameFile).toPath()));
        for (int i = 0; i < keysAndValues.length; i += 2)
            game = game.replaceFirst("<" + keysAndValues[i] + ">[^<]*<", "<" + keysAndValues[i] + ">" + keysAndValues[i + 1] + "<");
        Files.write(new File(dir, "game_data/" + copy).toPath(), game.getBytes());
        return copy;
    }

    /** Start a program's main in a JVM of its own, from the copied bin/; its output goes to logs/<class>.out. */
    public Process start(String mainClass, String[] args) throws IOException
    {
        java.util.List cmd = new java.util.ArrayList();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass);
        for (int i = 0; i < args.length; i++)
            cmd.add(args[i]);
        final Process p = new ProcessBuilder(cmd).directory(bin).redirectErrorStream(true)
            .redirectOutput(new File(dir, "logs/" + mainClass + args.length + ".out")).start();
        // stopped with the tests' JVM, whatever their outcome
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                p.destroyForcibly();
            }
        });
        return p;
    }

    /** Run a program's main in a JVM of its own, from the copied bin/ (at most 60 s); its exit code. */
    public int run(String mainClass, String[] args) throws Exception
    {
        Process p = start(mainClass, args);
        if (!p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IOException(mainClass + " did not end");
        }
        return p.exitValue();
    }

    public Properties load(String name) throws IOException
    {
        Properties p = new Properties();
        FileInputStream in = new FileInputStream(new File(bin, name));
        p.load(in);
        in.close();
        return p;
    }

    public String store(Properties p, String name) throws IOException
    {
        File f = new File(bin, name);
        FileOutputStream out = new FileOutputStream(f);
        p.store(out, null);
        out.close();
        return f.getPath();
    }

    private static void copy(File from, File to) throws IOException
    {
        if (from.isDirectory()) {
            to.mkdirs();
            String[] names = from.list();
            for (int i = 0; i < names.length; i++)
                copy(new File(from, names[i]), new File(to, names[i]));
        } else
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    public static int freePort() throws IOException
    {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /**
     * A base for the auction ports whose base+1 .. base+28 (tac01's auctions) are free, below the
     * ephemeral ports that connections take.
     */
    private static int freeBase() throws IOException
    {
        java.util.Random random = new java.util.Random();
        for (int tries = 0; ; tries++) {
            int base = 20000 + random.nextInt(12000);
            try {
                for (int i = 1; i <= 28; i++)
                    new ServerSocket(base + i).close();
                return base;
            } catch (IOException e) {
                if (tries == 100)
                    throw e;
            }
        }
    }

    /** Wait (at most 10 s) until something listens on the port. */
    public static void waitForPort(int port) throws Exception
    {
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("localhost", port).close();
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IOException("nothing listens on " + port);
    }

    /** Start the system manager from the copied settings. */
    public void startSystemManager() throws Exception
    {
        ab3d.systemmanager.SystemManager.runSystemManager(new File(bin, "sysman.conf").getPath());
        waitForPort(gsPort);
        waitForPort(amPort);
        waitForPort(scPort);
    }

    /** Start an auction supervisor, as the shipped one (as1), registered with this system manager. */
    public void startSupervisor() throws Exception
    {
        ab3d.auctionsupervisor.AuctionSupervisor.main(new String[] {supervisorConf()});
    }

    /** The shipped supervisor's settings (as1) for this system manager, on a free port; the file. */
    public String supervisorConf() throws Exception
    {
        Properties p = load("supervisor.conf");
        p.setProperty("AUCTION_SUPERVISOR_PORT", "" + freePort());
        p.setProperty("GAME_SCHEDULER_PORT", "" + gsPort);
        p.setProperty("COMMAND_STATUS_FILE", new File(bin, p.getProperty("COMMAND_STATUS_FILE")).getPath());
        p.setProperty("LOG_DIR", new File(bin, p.getProperty("LOG_DIR")).getPath());
        return store(p, "supervisor.conf");
    }

    /** Schedule a game to start in a few seconds; its id. */
    public int createGame(String gameFile, String players, long startTime) throws IOException
    {
        String reply = schedule("<createGame><gameFile>" + gameFile + "</gameFile><players>" + players
                                + "</players><startTime>" + startTime + "</startTime></createGame>");
        return Integer.parseInt(reply.substring(reply.indexOf("<gameID>") + 8, reply.indexOf("</gameID>")));
    }

    /** Wait (at most the given seconds) until the file exists. */
    public static void waitForFile(File f, int seconds) throws Exception
    {
        for (int i = 0; i < seconds * 10 && !f.exists(); i++)
            Thread.sleep(100);
        if (!f.exists())
            throw new IOException("no " + f);
    }

    /** One request to the game scheduler port, on a connection of its own. */
    public String schedule(String xml) throws IOException
    {
        HostMessenger m = new HostMessenger("localhost", gsPort);
        String reply = m.sendReply(xml);
        m.disconnect();
        return reply;
    }

    /** Wait (at most 10 s) until the agent manager runs the agent's game: getQuote no longer answers gameNotRunning. */
    public static void waitForGame(Agent agent) throws Exception
    {
        for (int i = 0; i < 100; i++) {
            agent.getQuote(null, new Integer(1));
            if (agent.lastCommandStatus() != 8)
                return;
            Thread.sleep(100);
        }
        throw new IOException("the game does not run");
    }

    /** bidInfo once the auction reports the bid in that processing state (waits at most 5 s). */
    public static Bid reported(Agent agent, Bid bid, int state) throws Exception
    {
        for (int i = 0; i < 50; i++) {
            Bid b = agent.bidInfo(bid);
            if (b.procState.intValue() == state)
                return b;
            Thread.sleep(100);
        }
        return agent.bidInfo(bid);
    }

    /** The agent's quote once it bids and asks these prices (-1: none), else the last one (waits at most 5 s). */
    public static Quote quote(Agent agent, int auction, double bid, double ask) throws Exception
    {
        Quote q = null;
        for (int i = 0; i < 50; i++) {
            q = agent.getQuote(null, new Integer(auction));
            if (q.lastBidPrice != null && q.lastBidPrice.doubleValue() == bid && q.lastAskPrice.doubleValue() == ask)
                return q;
            Thread.sleep(100);
        }
        return q;
    }

    /** An agent that only does what a test tells it. */
    public static class TestAgent extends Agent
    {
        public void run() {}

        public void stop() {}

        public Agent login(int port, String name, String pw)
        {
            setup("localhost", port, name, pw);
            return this;
        }
    }
}
