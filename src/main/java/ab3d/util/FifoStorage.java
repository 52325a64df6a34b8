package ab3d.util;

/**
  * This class implements the storage mechanism for our FIFO queues
  */
class FifoStorage {
  /** Pointer to what is supposed to be the element on top of this one */
  FifoStorage previous = null;

  /** Pointer to what is supposed to be this elements next item */
  FifoStorage next = null;

  /** Value that can be stored in a FIFO */
  Object value = null;

/*
### BEGIN CONSTRUCTORS ###
*/

  /**
    * Constructor: FifoStorage(Object)
    * This constructor takes in an object pointer value and sets
    * it to a specific value
    * @param value the object to store
   */
  FifoStorage(Object value) {
    // Links start null. Fifo sets next toward the older node and previous toward the newer one.
    this.value = value;
  }

/* 
### END CONSTRUCTORS ###
*/

}
