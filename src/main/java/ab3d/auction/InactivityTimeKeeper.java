package ab3d.auction;

import ab3d.util.TimeStamp;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * Keeps the inactivity-triggered predicates, scheduled relative to
 * the time of the last activity.
 */
public class InactivityTimeKeeper {
	// TreeSet to hold the Predicates
	TreeSet predList;
	/**
	 * Once set, the iterator sits just past predPointer, so processedEvent's next() yields the
	 * following predicate.
	 */
	Iterator predIterator;
	
	// holds current predicate
	public Predicate predPointer;
	
	// time of the last activity
	public TimeStamp lastActivityTime;
	
	// whether there are no more events to process
	public boolean outofElements;
	
	public InactivityTimeKeeper() {
		predList = new TreeSet();
		predPointer= null;
		predIterator = null;
		lastActivityTime = new TimeStamp();
		outofElements = false;
	}
	
	public void addEvent(TriggerPredicate p) {
		// TreeSet iterators fail fast after a modification, so the old iterator is dropped and
		// rebuilt after adding.
		predIterator = null;
		predList.add(p);
		restoreIterator();
	}

	// returns the next event to be processed
	public Predicate peek() {
		Predicate p = null;
		
		if (outofElements) 
			return null;
		
		if (predPointer == null) 
			resetPointers();
		if (predPointer == null) 
			return null;
		// creates a clone element of predPointer, then adds a timestamp
		// relative to the last activity time
		try {
			// The stored timestamp is an offset. The copy gets the absolute time, so predPointer's
			// own timestamp field is never reassigned.
			p = new TriggerPredicate(predPointer, ((TriggerPredicate) predPointer).trigger);
		} catch (Exception e) {
			// A failed copy is reported as no pending event.
			return null;
		}
		
		p.timestamp = predPointer.getTimeStamp().sum(lastActivityTime);
		return p;
	}
	
	// update activity time and reset iterator
	public void setNewActivity(TimeStamp ts) {
		// resets the pointer to the first element on list
		this.resetPointers();
		// A new TimeStamp is built from the value, so the caller's object is not kept.
		lastActivityTime = new TimeStamp(ts.longValue());
	}

	// signals that the event returned by peek was processed
	public void processedEvent() {
		if (outofElements)
			return;
		// Once exhausted, peek returns null until setNewActivity restarts from the first
		// predicate.
		if (predIterator.hasNext()) {
			predPointer = (Predicate) predIterator.next();
		} else outofElements = true;
	}
	
	// restore iterator pointer after add elements
	private void restoreIterator() {
		predIterator = null;
		// check special cases
		if (predPointer == null) {
			resetPointers();
			return;
		}
		
		predIterator = predList.iterator();
		// search iterator to point to predPointer
		while (predIterator.hasNext()) {
			// The match is by identity, not by ordering.
			if (predIterator.next() == predPointer) {
				break;
			}
		}
	}

	private void resetPointers() {
		// An empty set ends processing, so peek returns null without touching the iterator.
		if (predList.isEmpty()) {
			predIterator = null;
			predPointer = null;
			outofElements = true;
			return;
		}
		else {
			outofElements = false;
		}
		predIterator = predList.iterator();
		predPointer = (Predicate)predIterator.next();
	}
}
