package ab3d.util;

/**
 * Counter whose methods lock the instance, so concurrent callers each receive a distinct value.
 */
public class Sequence {

  /**
   *  Constructor with starting number argument.
   */

  public Sequence( int value ) { m_value = value; 
                                 // For example, new Sequence(5).increment() returns 5 and leaves
                                 // 6. reset() goes back to 5.
                                 m_initialValue = value;   }


  /**
   * Resets to the initial number with which the object was constructed
   */

  public synchronized void reset()                     { m_value = m_initialValue; }

  /**
   * returns the current number in the sequence and increments member
   */

  public synchronized int  increment()                 { return( m_value++ );  }

  /**
   * returns the current number in the sequence and decrements member
   */

  public synchronized int  decrement()                 { return( m_value-- );   }

  /**
   * returns the current number
   */

  public synchronized int  get()                    { return( m_value );   }

  /**
   * Visible to the package, but only reads through get() hold the lock.
   */
  int m_value;

  private int m_initialValue;        
}
