package ab3d.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Wrapper around priority queue.
 */
public class PriorityQueue {
  // ------------------------------------------------------------------------
  // data members and constructors
  // ------------------------------------------------------------------------
  /** priority queue map */
  private SortedMap priQMap;
  /** whether or not the queue has been closed */
  private boolean closed = false;
  /** max size of the queue */
  private int max_size = 0;
  /**
   * Same count as size(), but reading the field directly takes no lock.
   */
  public int size = 0;

  public PriorityQueue() {
    // With no limit given, stuff() effectively never blocks.
    max_size = 80000000;
    priQMap = new TreeMap();
  }
  public PriorityQueue(int msz) {
    // A limit below 1 becomes 1, so stuff() can always make progress.
    if (msz < 1)
      max_size = 1;
    else
      max_size = msz;
    priQMap = new TreeMap();
  }
  
  // ------------------------------------------------------------------------
  // methods
  // ------------------------------------------------------------------------

  /**
   * Retrieves an iterator over the queue.
   * This method does not stop people who are simultaneously
   * using the stuff() and yank() methods. It violates the implicit
   * guarantee in this queue's design that the user only
   * have access to the head of the queue. Use this method at 
   * your own risk.
   */
  public Iterator getIterator() {
    return new PQIterator();
  }
  /**
   * Yields items in key order, and items with equal keys in insertion order.
   */
  private class PQIterator implements Iterator {
    Iterator it;
    LinkedList currentList;
    Iterator curList_it;
    private PQIterator() {
      it = priQMap.values().iterator();
    }
    public boolean hasNext() {
      // Moves to the next list only when the current one is used up.
      if ( ((curList_it != null) && (curList_it.hasNext()) ))
	return true;
      else if (it.hasNext()) {
	curList_it = ((LinkedList)it.next()).iterator();
	if (curList_it.hasNext()) {
	  return true;
	} else {
	  return false;
	}
      } else {
	return false;
      }
    }
    public Object next() {
      return curList_it.next();
    }
    public void remove() {
      curList_it.remove();
    }
  }


  /**
   * Closes the queue.
   */
  public synchronized void close() {
    closed = true;
    // Wakes every thread blocked in stuff() or yank() so that each sees the closed flag.
    notifyAll();
  }
  
  /**
   * Puts the entities in the queue in their natural order. If the queue is
   * too full, waits for space to open up.
   * @returns FALSE if the queue has been closed.
   */
  public synchronized boolean stuff(Object o) {
    if (closed) return false;
    // Rechecked after each wakeup, because notifyAll() also wakes threads that still cannot proceed.
    while ((size >= max_size) && (!closed)) {
      try { wait(); } catch (InterruptedException ie) { }
    }
    if (closed) return false;
    // Objects that compare equal share one FIFO list. Objects must be mutually Comparable, or
    // TreeMap throws ClassCastException.
    if (!priQMap.containsKey(o))
      priQMap.put(o, new LinkedList());
    ((LinkedList)priQMap.get(o)).addLast(o);
    size++;
    notifyAll();
    return true;
  }

  /**
   * Removes and returns the first entity in the queue. If the queue is empty,
   * waits for an entity to arrive; throws if the queue is closed and empty.
   */
  public synchronized Object yank() throws IndexOutOfBoundsException {
    // A closed queue still hands out its remaining items and throws only once it is empty.
    while (size == 0) {
      if (closed)
	throw new IndexOutOfBoundsException();
      try { wait(); } catch (InterruptedException ie) { }
    }
    // The smallest key comes out first.
    Object firstKey = priQMap.firstKey();
    LinkedList firstList = (LinkedList)priQMap.get(firstKey);
    Object outbound = firstList.removeFirst();
    if (firstList.size() == 0)
      priQMap.remove(firstKey);
    size--;
    notifyAll();
    return outbound;
  }

  /**
   * Removes the given entity, wherever it stands in the queue.
   * @returns false if it is not in the queue.
   */
  public synchronized boolean remove(Object o) {
    LinkedList list = (LinkedList)priQMap.get(o);
    if (list == null || !list.remove(o))
      return false;
    if (list.size() == 0)
      priQMap.remove(o);
    size--;
    notifyAll();
    return true;
  }

  /**
   * Retrieves, but does not remove, the value of the first entity in the
   * queue.
   */
  public synchronized Object peek() {
    // Unlike yank(), this throws as soon as the queue is closed, even if items remain.
    if (closed) {
      throw new IndexOutOfBoundsException();
    }
    // Returns null when empty instead of waiting.
    if (size == 0)
      return null;
    Object outbound = ((LinkedList)priQMap.get(priQMap.firstKey())).getFirst();
    return outbound;
  }
  
  /** @returns true if and only if there is at least one object in the 
      queue */
  public synchronized boolean hasContents() {
    return (size > 0);
  }
  /** @returns the number of items in the queue */
  public synchronized int size() {
    return size;
  }
}
