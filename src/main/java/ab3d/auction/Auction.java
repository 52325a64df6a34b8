package ab3d.auction;

import ab3d.auction.multiAttribute.MAOrderBook;
import ab3d.auctionsupervisor.AuctionReadPacketProducer;
import ab3d.comm.CacheProxy;
import ab3d.comm.PacketConsumer;
import ab3d.comm.TACProtocol;
import ab3d.util.Log;
import ab3d.util.TimeStamp;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

/**
 * An auction as a supervisor runs it: set up by init from the supervisor's start message, it
 * takes the agents' bids, forwarded by the agent manager over one connection to its listen port,
 * and runs them and its scheduled predicates through its message queue on one thread (run),
 * reporting to the system cache. The fields that scripts name are public, for Predicate's
 * reflection.
 */
public abstract class Auction implements Runnable, PacketConsumer
{
    public static boolean DEBUG = false;

    public TimeStamp gameStartTime = new TimeStamp(-1);
    public TimeStamp lastBidTime;
    public TimeStamp lastQuoteTime;
    public TimeStamp nextQuoteTime;
    public TimeStamp lastClearTime;
    public TimeStamp nextClearTime;
    public TimeStamp finalClearTime;
    public Price lastClearPrice;

    public AuctionConfig config;
    public OrderBook orderbook;
    public CacheProxy gameCache;
    public MessageQueue message_queue;
    public Log log;
    public int auction_id;
    public boolean closed = false;

    private AuctionReadPacketProducer listener;
    private boolean running = true;

    /**
     * Set the auction up from its script (the <defauction> text) and start listening on
     * listenPort; run() then runs it.
     */
    public void init(int id, String defauction, int listenPort, String cacheHost, int cachePort,
                     long startTime, Log l) throws Exception
    {
        auction_id = id;
        log = l;
        gameStartTime = new TimeStamp(startTime);
        parseParams(defauction);
        logConfigs();
        if (config.auction_bid_language.equals("pq"))
            orderbook = new PQOrderBook(config);
        else if (config.auction_bid_language.equals("xor"))
            orderbook = new XorOrderBook(config);
        else if (config.auction_bid_language.equals("ma"))
            orderbook = new MAOrderBook();
        else
            throw new IllegalAuctionParametersException("unknown bid language " + config.auction_bid_language);
        orderbook.setParams(log, auction_id);
        gameCache = new CacheProxy(cacheHost, cachePort, auction_id, log);
        gameCache.setAuctionOpen(gameStartTime, null);
        message_queue = new MessageQueue(this, log);
        subClassInit();
        listener = new AuctionReadPacketProducer(this, log, listenPort);
        listener.start();
        log(2, "Auction::init: auction " + id + " listening on " + listenPort);
    }

    /** A packet from the agent manager: bids are queued, queries answered at once. */
    public void consumePacket(String packet)
    {
        Message m;
        try {
            m = new Message(packet.trim());
        } catch (InvalidMessageException e) {
            log(1, "Auction::consumePacket: not a message: " + packet);
            return;
        }
        if (m.msg_type == Message.MTYPE_QUERY)
            processQuery(m);
        else if (m.msg_type == Message.MTYPE_BID) {
            enqueue(m);
            synchronized (this) {
                notify();
            }
        } else
            log(1, "Auction::consumePacket: message not supported: " + packet);
    }

    /** Take each message from the queue at its time, until shutdown. */
    public void run()
    {
        while (running) {
            Message m;
            synchronized (this) {
                m = message_queue.getMessage();
                long wait = m == null ? 1000 : m.timestamp.longValue() - now().longValue();
                if (wait > 0) {
                    try {
                        wait(Math.min(wait, 1000));
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                message_queue.remove();
            }
            try {
                if (m.msg_type == Message.MTYPE_BID)
                    processBid(m);
                else if (m.msg_type == Message.MTYPE_PREDICATE)
                    processPredicate(m);
            } catch (Exception e) {
                log(1, "Auction::run: " + Log.stackTraceToString(e));
            }
        }
        log(2, "Auction::run: auction " + auction_id + " stopped");
    }

    public void enqueue(Message m)
    {
        try {
            message_queue.enqueue(m);
        } catch (InvalidMessageException e) {
            log(1, "Auction::enqueue: " + e);
        }
    }

    /** Stop taking bids and running the queue, and leave the cache. */
    public void shutdown()
    {
        running = false;
        if (listener != null)
            listener.halt();
        if (gameCache != null)
            gameCache.disconnect();
        synchronized (this) {
            notify();
        }
    }

    public int getID()
    {
        return auction_id;
    }

    /** The TACProtocol auction status. */
    public int getStatus()
    {
        if (closed)
            return TACProtocol.AS_AUCTION_CLOSED;
        if (lastClearTime != null && lastClearTime.longValue() >= 0)
            return TACProtocol.AS_INTERMEDIATE_CLEAR;
        return TACProtocol.AS_INITIALIZING;
    }

    /** The auction's clock. */
    public TimeStamp now()
    {
        return new TimeStamp();
    }

    public void log(int level, String s)
    {
        s = auction_id + "," + s;
        if (log == null)
            System.out.println(level + "|a|" + s);
        else
            log.log(level, "a", s);
    }

    public abstract void parseParams(String params) throws IllegalAuctionParametersException;

    public abstract void logConfigs();

    /** Called once the config, clock and queue exist. */
    public abstract void subClassInit();

    public abstract boolean processBid(Message m) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException;

    public abstract void processPredicate(Message m) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException;

    public abstract void processQuery(Message m);

    public abstract void clear(TimeStamp t);

    public abstract void quote(TimeStamp t);

    public abstract void close(TimeStamp t);
}
