/*
 * Reads control messages through a threaded listener and runs the auctions they name. Each message
 * is parsed into an AuctionMessage; process either starts an Auction loaded by class name on its
 * own thread or shuts auctions down, recording running ones in a map keyed by auction ID.
 * handleMsg always sends a reply, even when parsing fails. main loads the settings and the
 * command-status table, starts the listener, then registers once with the game scheduler.
 */
package ab3d.auctionsupervisor;

import ab3d.auction.Auction;
import ab3d.comm.HostMessenger;
import ab3d.comm.ThreadedListener;
import ab3d.util.AB3DConsts;
import ab3d.util.AB3DGlobFactory;
import ab3d.util.AB3DObj;
import ab3d.util.ID;
import ab3d.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * The auction supervisor: registers with the system manager's game scheduler, then hosts the
 * auctions that the system manager starts and stops over its control port (auctionControl), and
 * exits on supervisorControl. Each control message gets one reply,
 * <root><commandStatus>n</commandStatus></root>.
 */
public class AuctionSupervisor extends AB3DObj
{
    private Log m_log;
    /** Integer auction ID -> running Auction */
    private HashMap m_auctions = new HashMap();

    public AuctionSupervisor(Log l)
    {
        m_log = l;
    }

    /** Answer one control message; a supervisorControl exits after its reply. */
    public int handleMsg(HostMessenger out, String msg, ID id)
    {
        m_log.log(2, AB3DConsts.AUCTION_SUPER, "AuctionSupervisor::handleMsg: " + msg);
        // am stays null when parsing throws, so the reply's root falls back to "ab3d" and the exit
        // check below is skipped.
        AuctionMessage am = null;
        String status;
        try {
            am = new AuctionMessage(msg);
            status = process(am);
        } catch (Exception e) {
            m_log.log(1, AB3DConsts.AUCTION_SUPER, "AuctionSupervisor::handleMsg: bad message: " + e);
            status = "missingElement";
        }
        String root = am == null ? "ab3d" : am.getMessageType();
        // The reply's root element repeats the request's message type, and the status name is
        // turned into its code through the COMMAND_STATUS table loaded in main.
        String reply = "<" + root + "><commandStatus>" + AB3DGlobFactory.get(AB3DGlobFactory.COMMAND_STATUS, status) + "</commandStatus></" + root + ">";
        try {
            out.send(reply);
        } catch (IOException e) {
            m_log.log(1, AB3DConsts.AUCTION_SUPER, "AuctionSupervisor::handleMsg: cannot reply: " + e);
        }
        // The exit comes only after the reply is sent, and process has already shut every auction
        // down through stop(-1, null).
        if (am != null && am.getMessageType().equals(AuctionMessage.SUPERVISOR_CONTROL)) {
            m_log.log(2, AB3DConsts.AUCTION_SUPER, "AuctionSupervisor::handleMsg: exiting");
            System.exit(AB3DConsts.AUCTION_SUPERVISOR_EXIT_CODE);
        }
        return 0;
    }

    /** @return the command status name of the reply */
    private synchronized String process(AuctionMessage am)
    {
        // supervisorControl is checked first, so its action field is never read.
        if (am.getMessageType().equals(AuctionMessage.SUPERVISOR_CONTROL)) {
            stop(-1, null);
            return "noError";
        }
        if (am.getAction().equals("stop")) {
            stop(am.getID(), am.getImplementationName());
            return "noError";
        }
        if (!am.getAction().equals("start"))
            return "unknownMsg";
        if (!am.getImplementationType().equals(AuctionMessage.AUCTION_CLASS))
            return "valueNAN";
        try {
            // The named class needs a public no-argument constructor and must be an Auction;
            // otherwise the exception here is reported as internalError.
            Auction a = (Auction)Class.forName(am.getImplementationName()).newInstance();
            a.init(am.getID(), am.getAuctionParams(), am.getListenPort(), am.getSystemCacheHost(),
                   am.getSystemCachePort(), am.getStartTime(), m_log);
            // The auction runs on its own thread, and handleMsg returns without waiting for it.
            new Thread(a, "auction " + am.getID()).start();
            m_auctions.put(new Integer(am.getID()), a);
            m_log.log(2, AB3DConsts.AUCTION_SUPER, "AuctionSupervisor::process: started auction " + am.getID());
            return "noError";
        } catch (Exception e) {
            m_log.log(1, AB3DConsts.AUCTION_SUPER, "AuctionSupervisor::process: cannot start auction " + am.getID() + ": " + Log.stackTraceToString(e));
            return "internalError";
        }
    }

    /** Stop the auction with this ID; ID -1 stops every auction of the class named (all when null). */
    private void stop(int auctionID, String className)
    {
        // The keys are copied first because matching entries are removed inside the loop, which
        // would make a live keySet iterator throw ConcurrentModificationException.
        Iterator it = new ArrayList(m_auctions.keySet()).iterator();
        while (it.hasNext()) {
            Integer key = (Integer)it.next();
            Auction a = (Auction)m_auctions.get(key);
            // && binds tighter than ||. So stop(5, "X") stops only auction 5 whatever its class,
            // while stop(-1, null) stops every auction.
            if (key.intValue() == auctionID || auctionID == -1 && (className == null || a.getClass().getName().equals(className))) {
                a.shutdown();
                m_auctions.remove(key);
                m_log.log(2, AB3DConsts.AUCTION_SUPER, "AuctionSupervisor::stop: stopped auction " + key);
            }
        }
    }

    /**
     * Start from the settings file: listen on AUCTION_SUPERVISOR_PORT, then register as
     * AUCTION_SUPERVISOR_NAME at AUCTION_SUPERVISOR_HOST with the game scheduler.
     */
    public static void main(String[] args)
    {
        if (args.length != 1) {
            System.out.println("Usage: java ab3d.auctionsupervisor.AuctionSupervisor <config-file>");
            System.exit(1);
        }
        Properties props = new Properties();
        Log log = null;
        try {
            // A missing or unreadable config file, status table or bad LOG_LEVEL ends the process
            // before anything listens.
            props.load(new FileInputStream(args[0]));
            AB3DGlobFactory.init(AB3DGlobFactory.COMMAND_STATUS, props.getProperty("COMMAND_STATUS_FILE"));
            log = new Log(Integer.parseInt(props.getProperty("LOG_LEVEL", "2")), props.getProperty("LOG_DIR", "."),
                          props.getProperty("LOG_FILE", "supervisor.log"), props.getProperty("LOG_OVERWRITE", "1").equals("1"));
            log.setEcho(props.getProperty("LOG_ECHO", "0").equals("1"));
        } catch (Exception e) {
            System.out.println("AuctionSupervisor::main: error opening/processing config file: " + args[0] + "/" + e);
            System.exit(AB3DConsts.AUCTION_SUPERVISOR_EXIT_CODE);
        }
        String name = props.getProperty("AUCTION_SUPERVISOR_NAME");
        String host = props.getProperty("AUCTION_SUPERVISOR_HOST");
        String port = props.getProperty("AUCTION_SUPERVISOR_PORT");

        // The listener starts before registration, so the supervisor already accepts control
        // messages when the scheduler learns its port.
        ThreadedListener listener = new ThreadedListener();
        listener.setPort(Integer.parseInt(port));
        listener.setLog(log);
        listener.setConsumer(new AuctionSupervisor(log));
        listener.setTag("AuctionSupervisor");
        listener.setNumWorkerThreads(2);
        listener.start();

        try {
            // Registration is a single request and reply, then a disconnect; if it fails, the
            // process exits even though the listener is running.
            HostMessenger gs = new HostMessenger(props.getProperty("SYSTEM_MANAGER_HOST"),
                                                 Integer.parseInt(props.getProperty("GAME_SCHEDULER_PORT")));
            String reply = gs.sendReply("<ab3dAuctionSupervisor><name>" + name + "</name><host>" + host
                                        + "</host><port>" + port + "</port></ab3dAuctionSupervisor>");
            gs.disconnect();
            log.log(2, AB3DConsts.AUCTION_SUPER, "AuctionSupervisor::main: registered " + name + " at " + host + ":" + port + ": " + reply);
        } catch (IOException e) {
            log.log(1, AB3DConsts.AUCTION_SUPER, "AuctionSupervisor::main: cannot register with the game scheduler: " + e);
            System.exit(AB3DConsts.AUCTION_SUPERVISOR_EXIT_CODE);
        }
    }
}
