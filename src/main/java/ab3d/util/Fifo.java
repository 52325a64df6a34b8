package ab3d.util;

/**
  * This class implements a generic FIFO queue, and can be used for a variety of
  * purposes in inter-thread communication.
  */
public class Fifo {

  /** Variable to determine if this fifo has been closed */
  private boolean closed = false;
  
  /** Maximum number of contained items */
  private int max_size = 0;
  
  /** Size of the contents */
  private int size = 0;

  /** Head of the queue */
  private FifoStorage head;

  /** Tail of the queue */
  private FifoStorage tail;

/*
### BEGIN CONSTRUCTORS ###
*/

  /**
    * Constructor. Creates a Fifo object without enqueuing any elements.
    * By default, this will set the size limit of items in the fifo to be
    * eight items.
    */
  public Fifo() {
    max_size = 8;
    head = null;
    tail = null;
  }

  /**
    * Constructor. Creates a Fifo object of the specified size.
    * @param max_size    maximum number of elements in this Fifo
    */
  public Fifo(int max_size) {
    // Sizes below 1 are raised to 1, so stuff can always add at least one item.
    this.max_size = max_size < 1 ? 1 : max_size;
    head = null;
    tail = null;
  }

/* 
### END CONSTRUCTORS ###
### BEGIN METHODS ###
*/

  /**
    * Method: close()
    * This closes down the Fifo; upon shutdown it notifies the world. Any
    * remaining elements in the fifo can still be yanked.
   */
  public synchronized void close() {
    closed = true;
    // Every waiting thread is woken. Items already queued can still be yanked after close.
    notifyAll();
  }

  /**
    * Method: stuff()
    * This puts data specified by item (by passing in a pointer) to
    * the data structure.
    * @param item the item to stuff into the queue
    * @return a boolean value to determine if the value was successfully enqueued
    *         or not
   */
  public synchronized boolean stuff(Object item) {
    // if we're closed, return false
    if (closed)
      return false;

    // try to wait.. but catch any interruptions and just ignore them
    while (size >= max_size && !closed) {
      // Interrupts are swallowed, and the loop rechecks space and closed after every wakeup.
      try {
        wait();
      }
      catch (InterruptedException ie) {
      }
    }

    // if we're closed, return false
    if (closed)
      return false;

    // if our head is empty, so is everything else.
    if (head == null) {
      // head is the oldest item and tail the newest. Following previous from head walks toward
      // tail.
      head  = new FifoStorage(item);
      tail = head;

      // lets remember this
      size = 1;
    }
    else {
      FifoStorage oldtail = tail;
      tail = new FifoStorage(item);
      // The new tail's next points to the older node, and the older node's previous points to the
      // new one.
      tail.next = oldtail;
      oldtail.previous = tail;

      // and remember this
      size++;
    }

    // wake up the threads waiting for data
    notifyAll();
    return true;
  }
  
  /**
    * Method: yank()
    * This takes out data from the data structure and passes it to the end
    * result that needs it. This returns an object to the caller.
    * @return the stored contents yanked from the queue
   */
  public synchronized Object yank()
    throws IndexOutOfBoundsException {

    // okay, we have nothing to process if the head is empty... just sit and wait.
    while (head == null) {
      // but if we're closed, then we're kinda hosed
      if (closed)
        throw new IndexOutOfBoundsException();

      // if not, wait and process any interruptions
      try {
        // Blocks until an item arrives or close is called. A closed empty queue throws
        // IndexOutOfBoundsException rather than returning null.
        wait();
      }
      catch (InterruptedException ie) { }
    }

    // okay, we have stuff, return the head
    Object outbound = head.value;
    FifoStorage oldhead = head;
    // head moves to the next-oldest item. Null means the queue is now empty; tail still holds the
    // removed node until stuff resets both.
    head = head.previous;
    if (head != null)
      head.next = null;
    oldhead.previous = null;

    size--;
    // Wakes the threads blocked in stuff on a full queue.
    notifyAll();
    return outbound;
  }

  /**
    * Method: peek()
    * This returns the head object but doesn't yank it from the queue. This
    * will peek at what's on the top of the queue and will return what we should
    * be returning if we were to yank the value. If there is nothing on the
    * queue returns a null.
    * @return the next element of the queue if there is one; null otherwise
   */
  public synchronized Object peek()
    throws IndexOutOfBoundsException {

    // a closed fifo can't be peeked at
    if (closed)
      throw new IndexOutOfBoundsException();

    // even if we're peeking, we won't wait for new data from the queue
    if (size == 0)
      return null;

    // but, if something's in the queue, let's peek at it anyhow
    return head.value;
  }
  
  /**
    * Method: hasContents()
    * This returns if yes or no, there is contents in this fifo.
    * @return yes, there are contents, or no, there are none
   */
  public synchronized boolean hasContents() {
    return size > 0;
  }

  /**
    * Method: size()
    * This returns the number of items within the fifo
    * @return an int specifying the number of items within the fifo
   */
  public synchronized int size() {
    return size;
  }

}
