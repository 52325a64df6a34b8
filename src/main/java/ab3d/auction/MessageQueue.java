package ab3d.auction;

import ab3d.util.Log;
import ab3d.util.PriorityQueue;
import ab3d.util.TimeStamp;

public class MessageQueue {
	// priority queue for Message objects
	protected PriorityQueue msgQ;

	public static boolean DEBUG = false;

	private Auction auction;

	private Log log;

	protected TimeStamp serverLag;

	protected InactivityTimeKeeper bidInactivity;

	protected InactivityTimeKeeper quoteInactivity;

	protected InactivityTimeKeeper clearInactivity;

	private Message lastMessage;

	Message nextAbsolute;

	Message nextClearIA;

	Message nextQuoteIA;

	Message nextBidIA;

	public void updateLastClearTime(TimeStamp t) {
		clearInactivity.setNewActivity(t);
	}

	public void updateLastQuoteTime(TimeStamp t) {
		quoteInactivity.setNewActivity(t);
	}

	public void updateLastBidTime(TimeStamp t) {
		bidInactivity.setNewActivity(t);
	}


	public MessageQueue(Auction a, Log l) {
		msgQ = new PriorityQueue(10000);
		auction = a;
		log = l;
		updateServerLag();
		bidInactivity = new InactivityTimeKeeper();
		quoteInactivity = new InactivityTimeKeeper();
		clearInactivity = new InactivityTimeKeeper();
		// inactivity is initially measured from the game start time
		bidInactivity.setNewActivity(auction.gameStartTime);
		quoteInactivity.setNewActivity(auction.gameStartTime);
		clearInactivity.setNewActivity(auction.gameStartTime);
	}

	public void updateServerLag() {
		// serverLag is the auction clock diffed against a fresh local TimeStamp, recomputed on
		// every getMessage.
		serverLag = auction.now().diff(new TimeStamp());
	}

	/**
	 * Only predicates and bids are accepted; every other type throws.
	 */
	public void enqueue(Message m) throws InvalidMessageException {
		debug("messageQueue::enqueue");
		// a predicate
		if (m.msg_type == Message.MTYPE_PREDICATE) {
			if (!(m instanceof TriggerPredicate)) 
				throw new InvalidMessageException(
					"invalid TriggerPredicate on MQ.enqueue");
			TriggerPredicate p = (TriggerPredicate) m;
			
			// absolute scheduled events are offset by the game start time;
			// they are dropped while the game start time is unset
			if (p.type == Predicate.START_TIME_PRED) {
				if (auction.gameStartTime.longValue() == -1)
					return;
				// The offset relative to game start becomes an absolute time before queuing.
				p.timestamp = p.timestamp.sum(auction.gameStartTime);
				// Inserts into msgQ are made while holding its lock.
				synchronized (msgQ) {
					msgQ.stuff(p);
				}
			} else
			// inactivity schedules: clear, quote, bid
			if (p.type == Predicate.CLEAR_TIME_PRED) {
				clearInactivity.addEvent(p);
			} else if (p.type == Predicate.QUOTE_TIME_PRED) {
				quoteInactivity.addEvent(p);
			} else if (p.type == Predicate.BID_TIME_PRED) {
				bidInactivity.addEvent(p);
			} else {
				log(1, "unknown predicate type in msg_queue.stuff()");
				throw new InvalidMessageException(
						"unknown pred type in msg_queue.stuff()");
			}
		} else if (m.msg_type == Message.MTYPE_BID) {
			synchronized (msgQ) {
				msgQ.stuff(m);
			}
		} else {
			// message(that is not a bid) enqueued
			// i.e. Messages only related to information retrieval
			log(1, "invalid message in msg_queue.stuff()");
			throw new InvalidMessageException(
					"invalid message in msg_queue.stuff()");
		}
		
	}

	private void log(int severity, String s) {
		if (log == null) {
			System.out.println(s);
		} else {
			log.log(severity, s);
		}
	}

	public Message getMessage() {
		updateServerLag();
		nextAbsolute = (Message)msgQ.peek();
		nextClearIA = (Message)clearInactivity.peek();
        nextQuoteIA = (Message)quoteInactivity.peek();
        nextBidIA = (Message)bidInactivity.peek();
        // Null candidates are skipped. The result is null only when all four sources are empty.
        lastMessage = Message.earliest(nextAbsolute,Message.earliest(nextClearIA,Message.earliest(nextQuoteIA,nextBidIA)));
        return lastMessage;
	}
	
	/**
	 * This must follow the getMessage it removes, since inactivity peeks return new copies and
	 * matching is by identity. lastMessage is not cleared, so a second call acts on it again. A
	 * queued message is removed itself, even when an earlier one has been enqueued since.
	 */
	public void remove() {
		if (lastMessage == null) {
			return;
		}
		if (lastMessage == nextAbsolute) {
			msgQ.remove(lastMessage);
		} else if (lastMessage == nextClearIA) {
			clearInactivity.processedEvent();
		} else if (lastMessage == nextQuoteIA) {
			quoteInactivity.processedEvent();
		} else if (lastMessage == nextBidIA) {
			bidInactivity.processedEvent();
		} else {
			log(1, "message not found on remove");
		}
	}

	public void debug(String s) {
		if (DEBUG)
			System.out.println(s);
	}
}
