package ab3d.systemmanager;

import ab3d.comm.HostMessenger;

import java.io.IOException;
import java.util.HashMap;

/**
 * Encapsulates key paramete information to for generating auctions
 * on game theoretic twist
 */


public class GameAuctionData
{
  /** table containing auction id to HostMessenger mappings - needed to communicate to appropriate auctions
   *  **/
  private HashMap m_auction_hash = new HashMap();
  /**
   * Retry count and wait in seconds, defaulting to 5 and 1 until the setters are called.
   */
  private int m_retries = DEFAULT_RETRIES;
  private int m_timeBetweenRetries = DEFAULT_TIME_BETWEEN_RETRIES;

  private static final int DEFAULT_RETRIES = 5;
  private static final int DEFAULT_TIME_BETWEEN_RETRIES = 1;



  /** defines the number of retries the system should try to send a message to an Auction
   * Default value (if this function is not called) is DEFAULT_RETRIES
   * @param int n - new number of retries value
   */
  public void setRetries(int n)
  {
    m_retries = n;
  }

  /** dedines the number of seconds the system should wait before another try to
   * send a message is made. This value is used only if message fails to be delivered
   * Default value (if this function is not called) is DEFAULT_TIME_BETWEEN_RETRIES
   * @param int n - new time between retries
   */
  public void setTimeBetweenRetries(int n)
  {
    m_timeBetweenRetries = n;
  }

  /** add a new Auction to the IP/Port number hash
   * NOTE: Uses HostMessenger to setup communication ports
   * @param int id - auction id (just a positive number)
   * @param String host - IP for host for the auction
   * @param int port - port number of the hosts for the auction
   */
  public void add(int id, String host, int port) throws IOException
  {
    // Adding an id that is already present replaces its messenger. If the HostMessenger
    // constructor throws, nothing is added.
    m_auction_hash.put(new Integer(id), new HostMessenger(host, port));
  }

  /** Send a message to an appropriate auction
   * @param Integer auctionID - auction identifier (a positive number)
   * @param String msg - message to send
   */
  public boolean send(Integer auctionID, String msg) throws IOException
  {
    // Keys are Integer objects. auctionID must equal an id earlier passed to add.
    HostMessenger hm = (HostMessenger)m_auction_hash.get(auctionID);
    // A failed send is tried again m_retries times, m_timeBetweenRetries seconds apart; the last
    // failure surfaces as its IOException.
    for (int tries = 0; ; tries++) {
      try {
        hm.send(msg);
        return true;
      } catch (IOException e) {
        if (tries >= m_retries)
          throw e;
        try {
          Thread.sleep(m_timeBetweenRetries * 1000L);
        } catch (InterruptedException ie) {
          throw e;
        }
      }
    }
  }
}
