package ab3d.systemmanager;

/** a class to provide a time-ordered queue for storing AB3D game messages */
public class PriorityQueue {

  ////////////////////////////////////////////////////////////////////////////////////////
  /** entry at the front of the queue */
  protected PQLinkEntry front;
  /** number of entries in the queue */
  protected int count;

  /** creates an empty queue */
  public PriorityQueue() { front = null; count = 0; }

  ////////////////////////////////////////////////////////////////////////////////////////
  /** inserts object sent to the queue and relating it to the priority (which is the curr system time when scheduling a message */
  public synchronized void insert(Object element, long priority) {

    // Entries stay in ascending priority. The strict '<' puts a new entry after all equal ones, so
    // ties leave in insertion order: inserting 5, 3, 5 gives 3, then the first 5, then the second.
    PQLinkEntry prev, where, newel;
    boolean placed = false;

    // check to see if we should attempt to find proper position for priority
    if ((front == null) || (priority < front.getPriority())) {  // if item goes at front of list, insert here
      newel = new PQLinkEntry(element, priority, front);
      front = newel;
    }
    else {  // otherwise, search for proper position
      prev = front;
      while (!placed) {
        where = prev.getLink();
        if ((where == null) || (priority < where.getPriority())) {
          newel = new PQLinkEntry(element, priority, where);
          prev.setLink(newel);
          placed = true;
          }
        else { prev = where; }
        }
      }
    // count must change with every link change, since size() and empty() read only count.
    count++;
    SystemManager.log(2, "sm", "PriorityQueue::insert: inserted (msg, priority, qsize): " + element + "," + priority + ", " + size() );
    }

  ////////////////////////////////////////////////////////////////////////////////////////
  /** returns the AB3D XML string */
  public synchronized Object pop() {

    Object element;

    // An empty pop returns null, the same as popping a stored null element.
    if (size() <= 0 ) {
      SystemManager.log(1, "sm", "PriorityQueue::pop: queue empty, nothing to pop");
      return null;
      }

    element = front.getElement();
    front = front.getLink();
    count--;
    return element;
  }

  ////////////////////////////////////////////////////////////////////////////////////////
  /** returns first AB3D XML string's starttime corresponding to the front of the priority queue */
  public synchronized long peekPriority() {

    if (size() <= 0) {
      SystemManager.log(1, "sm", "PriorityQueue::peekPriority: queue empty, nothing to peek");
      // -1 stands for an empty queue; check empty() first if -1 can be a real priority.
      return -1;
    }

    return front.getPriority();
  }

  ////////////////////////////////////////////////////////////////////////////////////////
  /** returns AB3D XML string corresponding to the front of the priority queue */
  public synchronized Object peek() {

    if (size() <= 0) {
      SystemManager.log(1, "sm", "PriorityQueue::peek: queue empty, nothing to peek");
      return null;
    }

    return front.getElement();
  }

  ////////////////////////////////////////////////////////////////////////////////////////
  /** number of AB3D XML strings in priority queue */
  public synchronized int size() { return count; }

  ////////////////////////////////////////////////////////////////////////////////////////
  /** boolean value takes into account empty queue */
  public synchronized boolean empty() { return count==0; }

  ////////////////////////////////////////////////////////////////////////////////////////////
  /** boolean value that takes into account full priority queue */
  public synchronized boolean full() {

    // the queue counts as full when no new entry can be allocated
    boolean returnVal = false;
    PQLinkEntry pqe;
    pqe = new PQLinkEntry(null, 0, null);
    if (pqe == null) { returnVal = true; }
    return returnVal;
  }

}
