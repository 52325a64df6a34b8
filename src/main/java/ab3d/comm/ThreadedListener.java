package ab3d.comm;

import ab3d.util.AB3DConsts;
import ab3d.util.AB3DObj;
import ab3d.util.ID;
import ab3d.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * Listen the specified socket and start another thread for each connection
 */
public class ThreadedListener extends Thread   
{
  public static int MAXIMUM_PACKET_SIZE = 8192;
  public static int INPUT_STREAM_BUFFER_SIZE = 4096;

  private String m_tag;
  private AB3DObj m_consumer;
  private Vector m_threads = new Vector();
  private int m_nWorkerThreads = 50;
  private int m_port;
  protected Log m_log;

  public ThreadedListener ()
  {
    m_tag = "";
  }
  public String getTag()
  {
    return m_tag;
  }
  public void setTag(String s)
  {
    m_tag = s;
  }
  public void setConsumer(AB3DObj c)
  {
    m_consumer = c;
  }
  public void setLog (Log log)
  {
    m_log = log;
  }

  public void setPort(int port)
  {
    m_port = port;
  }
  public void setNumWorkerThreads(int n)
  {
    m_nWorkerThreads = n;
  }

  /**
   * Worker threads are started before the port is bound. After that, each accepted connection goes
   * to an idle pooled worker, or to a new worker when none is idle. An IOException from binding or
   * accepting ends this thread without logging.
   */
  public void run ()
  {
    // set up a threadpool to save on thread creation overhead
    for (int i = 0; i < m_nWorkerThreads; i++) {
      Worker w = new Worker ();
      // Workers share m_threads so that each can put itself back into the pool when its connection
      // ends.
      w.init(m_tag, m_log, m_threads, m_nWorkerThreads);
      (new Thread (w, "worker #"+i)).start ();
      // The worker is listed as idle only after its thread has started; it blocks until setSocket
      // hands it a connection.
      m_threads.addElement (w);
    }
    m_log.log (3, "c", "ThreadedListener::run ("+m_tag+"): listening on port: "+m_port+", thread pool size: "+m_nWorkerThreads);

    // listen for new connections, which will be processed in individual threads asynchronously
    try {
      ServerSocket ss = new ServerSocket (m_port);
      while (true) {

        Socket s = ss.accept ();
        m_log.log (2, "c", "ThreadedListener::run ("+m_tag+"): new client connection from: "+s);

        Worker w = null;
        // This is the same lock the workers take when they return to the pool. Without it, a
        // worker could be picked twice or lost.
        synchronized (m_threads) {

          // pool is exhausted: start an additional worker outside the pool
          if (m_threads.isEmpty ()) {
            Worker ws = new Worker ();
            ws.init(m_tag, m_log, m_threads, m_nWorkerThreads);
            ws.setSocket (s);
            (new Thread (ws, "additional worker")).start ();
          } else {
            // The worker is removed from the pool before its socket is set, so no other connection
            // can be assigned to it.
            w = (Worker) m_threads.elementAt (0);
            m_threads.removeElementAt (0);
            w.setSocket (s);
          }

	}
      }
    } catch (IOException e) {
      return;
    }
  }

  class Worker implements Runnable, PacketConsumer
  {
    private Socket m_sock = null;
    private Log m_log;
    private String m_tag;
    private Vector m_threads = null;
    private int m_nWorkerThreads;
    private SocketReadPacketProducer m_reader;
    private ID m_agentID = null;
    private HostMessenger m_out = null;
    private boolean m_quitRead = false;

    static final int BUF_SIZE = 2048;

    Worker ()
    {
      m_sock = null;
    } 
     
    public void init (String tag, Log l, Vector pool, int nWorkerThreads)
    {
      m_tag = tag;
      m_log = l;
      m_threads = pool;
      m_nWorkerThreads = nWorkerThreads;
    }
    public void setTag(String s)
    {
      m_tag = s;
    }
    public synchronized void setLog (Log log)
    {
      m_log = log;
    }

    public synchronized void setSocket (Socket s)
    {
      m_sock = s;
      notify ();
    }

    /**
     * run holds this worker's monitor throughout. wait releases it, so setSocket can store the
     * socket and notify.
     */
    public synchronized void run ()
    {

      while (true) {

        if (m_sock == null) {
          try {
            wait ();
          } catch (InterruptedException e) {
            m_log.log (1, "c", "ThreadedListener::worker::run:: should not happen");
            continue; // should not happen
          }
        }

        // placeholder ID for a connection that has not been identified yet
        m_agentID = new ID (AB3DConsts.UNAUTHED_USER_ID);
        // Reset for every connection, so a quit seen on the previous connection does not block
        // packets on this one.
        m_quitRead = false;

        // handle incoming messages from a connection to some host
        // in the system, replying through the messenger on the same socket
        try {
          m_out = new HostMessenger (m_sock);
          m_reader = new SocketReadPacketProducer (this, m_log, m_sock);
          // The reader runs on this worker's thread and calls consumePacket for each packet until
          // the connection ends.
          m_reader.run ();
          if (m_reader.hadErrorOnFinish()) {
            m_log.log (1, "c", "ThreadedListener::Worker:run:: errorOnFinish");
          }
        } catch (Exception e) {
          m_log.log (1, "c", "ThreadedListener::worker::run: error allocating SocketReadPacketProducer");
          e.printStackTrace ();
          // Any exception ends this worker for good; it is never returned to the pool.
          break;
        }

        // Cleared so the next pass waits for a new connection.
        m_sock = null;

        // a worker without a pool cannot be reused, abort
        if (m_threads == null) {
          // Exits the whole process, not just this worker.
          System.err.println ("KOM: "+m_tag+"/"+m_agentID.get());
          System.exit (1);
        }

        // put the thread back into the pool or quit if there are too many
        synchronized (m_threads) {
          // The pool is capped at m_nWorkerThreads idle workers. Workers beyond the cap, such as
          // the additional ones, end their thread.
          if (m_threads.size () < m_nWorkerThreads) {
            m_threads.addElement (this);
            m_log.log (2, "c", "ThreadedListener::Worker::run: put worker thread back in pool, size: "+m_threads.size ());
          } else {
            m_log.log (2, "c", "ThreadedListener::Worker::run ("+m_tag+"): too many threads, exit thread (pool size/max) "+m_threads.size ()+"/"+m_nWorkerThreads);
            break;
          }
        }     

      }

    }

    /**
     * Hands a received packet to the consumer and tracks whether
     * the connection has signalled that it is done.
     */
    public void consumePacket (String packet)
    {
      if (m_quitRead) { // have seen a quit packet, no other packets are allowed
        m_log.log (2, "c", "ThreadedListener::consumePacket: quit already read, msg ignored: "+packet);
        return;
      }
       packet = packet.trim ();

       // A return of 0 keeps reading. A return of 1 ignores later packets while the reader keeps
       // running. A return of -1 also halts the reader. Any other value leaves m_quitRead
       // unchanged.
       int rc = m_consumer.handleMsg (m_out, packet, m_agentID);

       if (rc == 0) { // keep going
         m_quitRead = false;
       } else if (rc == 1) { // done reading from this connection
         m_quitRead = true;
       } else if (rc == -1) {
         m_reader.halt ();
         m_quitRead = true;
       }

       if (m_quitRead) { 
          m_log.log (2, "c", "ThreadedListener::consumePacket: read quit message");
          return;
       }
    }
  }

}
