package ab3d.comm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 usage:
   Instantiate a HostMessenger and connect () to the host
   * finalize () disconnects.
   * to send a message which ends in 0 byte, use send(String msg) method
   * sendReply and getReply also treat a 0 byte as the message end
*/

public class HostMessenger
{
  /**
   * Used as the output buffer size. Longer messages are still written whole.
   */
  static final int MSG_SIZE = 2048;
  static final int INPUT_STREAM_BUFFER_SIZE = 50000;

  private int m_msgSize;
  private String m_host ;
  private int m_port ;
  private Socket m_sock ;
  private boolean m_connected ;
  private BufferedOutputStream m_bos ;
  private BufferedInputStream m_bis ;

  /** Constructor */
  public HostMessenger (String host, int port) throws java.io.IOException
  {
    m_host = host ;
    m_port = port ;
    m_connected = false ;
    m_msgSize = MSG_SIZE;
    m_bos = null ;

    // Connects immediately, so an unreachable host makes construction throw.
    connect () ;
  }
  /**
     Construct and bind a HostMessenger object to the given socket
   */
  public HostMessenger ( Socket sock ) throws java.io.IOException
  {
    m_host = "" ;
    m_port = -1 ;
    // A socket-bound messenger counts as connected from the start. With host "" and port -1,
    // connect() never runs again after disconnect.
    m_connected = true ;
    m_msgSize = MSG_SIZE;

    m_sock = sock ;
    m_bos = null ;
    createOutStream () ;
  }

  protected void finalize () throws java.io.IOException
  {
    disconnect () ;
  }

  /** Set the Host/Port */
  public void setHost (String host) { m_host = host ;}
  public void setPort (int port) { m_port = port ;}

  /** Get the Host/Port */
  public String getHost () { return m_host ;}
  public boolean isConnected () { return m_connected ;}
  public int getPort () { return m_port ;}

  /** utility function: Print this HostMessenger object */
  public void print ()
  {
    System.out.println ("Host::print: (host/port)" + m_host + "/" + m_port);
  }

  public void createOutStream () 
    throws java.io.IOException
    {
    m_bos = new BufferedOutputStream (m_sock.getOutputStream (), m_msgSize) ;
  }

  /** Create a Socket connection */
  public void connect ()
    throws java.io.IOException
    {
    // Does nothing when already connected, so repeated calls keep the existing socket.
    if (!m_connected)
    {
      m_sock = new Socket (m_host, m_port) ;
      m_bis = null ;
      m_connected = true ;
      createOutStream () ;
    }
  }

  /** Flush and close the Socket. */
  public void disconnect ()
    throws java.io.IOException
    {

    if ( !m_connected )
      return ;

    // Flushing first sends any buffered bytes before the socket closes.
    m_bos.flush () ;
    m_bos.close () ;
    m_sock.close () ;
    // Cleared only after every close succeeds. If a close throws, m_connected stays true.
    m_connected = false ;
  }

  /** Send message to client */
  public void send (String msg)
    throws java.io.IOException
    {
    if ( !m_connected )
      throw new java.io.IOException () ;

    // getBytes uses the platform default charset. msg must not contain a 0 byte, or the receiver
    // splits it there.
    byte b[] = msg.getBytes () ;
    m_bos.write (b, 0, b.length) ;

    // a 0 byte terminates each message
    m_bos.write (0) ;
    m_bos.flush () ;
  }

    /** Send msg to server and wait for the reply */
  public String sendReply (String msg)
    throws java.io.IOException
    {
    if ( !m_connected )
      throw new java.io.IOException () ;

    byte b[] = msg.getBytes () ;

    m_bos.write (b, 0, b.length) ;
    m_bos.write (0) ;
    m_bos.flush () ;

    // Blocks until the peer sends a complete 0-terminated reply or the stream ends.
    String s = getReply (m_sock) ;

    return s ;
  }

    /* Reads the first 0-terminated message from the socket;
     * returns "" on error or end of stream.
     */
  private String getReply (Socket s)
  {
    final int MAXIMUM_PACKET_SIZE = 50000 ;

    boolean runnable = true ;
    // The stream lasts across calls, so what the peer sent after this reply waits for the next one.
    BufferedInputStream is = m_bis ;
    try {
      if (is == null)
        is = m_bis = new BufferedInputStream (s.getInputStream (), 
				    INPUT_STREAM_BUFFER_SIZE) ;
    } catch (java.io.IOException e) {
      return "";
    }

    // A single reply can be at most 50000 bytes.
    byte buffer[] = new byte [MAXIMUM_PACKET_SIZE] ;

    int next_empty_pos = 0 ; // index of the next empty byte
    int numread = 0 ;  // the number of bytes returned by read ();
    int scan_start_pos = 0 ; // index where we start scanning from.
    int message_start_pos = 0 ;  // where the next message starts.
    boolean clean = true ; 

    String xmlMsg = "";

    runnable = true ;

    try {

      while (runnable)
      {
	// One byte at a time, so no byte past this reply's 0 is taken from the stream.
	numread = is.read (buffer, next_empty_pos, 1) ;

	if ( numread < 0 ) break ;

	next_empty_pos += numread ;

	// scan buffer for message ends.
	while (scan_start_pos < next_empty_pos)
	{
	  if (buffer [scan_start_pos] == 0)
	  {
	    // Empty messages, meaning consecutive 0 bytes, are skipped. A message whose start was
	    // discarded (clean false) is also dropped.
	    if (message_start_pos < scan_start_pos &&
		clean)
	    {
	      xmlMsg = new String (buffer, message_start_pos, 
				scan_start_pos - message_start_pos) ;
	      // The reply is trimmed of surrounding whitespace before returning.
	      xmlMsg = xmlMsg.trim () ;
              return xmlMsg;
	    }
	    clean = true ;
	    message_start_pos = scan_start_pos + 1 ;
	  }
	  scan_start_pos++ ;
	}

        /* if we have actual info still there, shift it up to the
	   start of the buffer */
	if (message_start_pos > 0 && 
	    message_start_pos < MAXIMUM_PACKET_SIZE && 
	    message_start_pos - scan_start_pos > 0)
	{
	  int size = message_start_pos - scan_start_pos ;
	  for (int i = 0 ; i < size ; i++)
	    buffer [i] = buffer [message_start_pos + i] ;
	  message_start_pos = 0 ;
	  next_empty_pos = size ;
	  scan_start_pos = size ;
	}

	// When the buffer is full without a terminator, its contents are discarded. clean=false then
	// drops the rest of that message at its 0 byte.
	if (next_empty_pos == MAXIMUM_PACKET_SIZE)
	{
	  next_empty_pos = 0 ;
	  scan_start_pos = 0 ;
	  clean = false ;
	}
      } // while runnable 
    } // try 

    catch (java.io.IOException e) {
        return "";
    }

    try {
      is.close () ; 
    }
    catch (java.io.IOException e) {}

    // Reached only at end of stream, which yields "".
    return ""; 
 
  } // getReply private
  
} //Host
