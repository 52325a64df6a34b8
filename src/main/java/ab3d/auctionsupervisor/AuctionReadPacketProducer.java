/*
 * Listens on a server socket bound at construction and accepts a single connection on its own
 * thread. It then closes the listener and splits the incoming byte stream into zero-terminated
 * packets, which are handed to the PacketConsumer as strings. A caller constructs it, reads
 * getPort to advertise the port, then calls start; halt ends the thread from outside. The
 * messenger field wraps the accepted socket and stays null until a connection arrives.
 */
package ab3d.auctionsupervisor;

import ab3d.comm.HostMessenger;
import ab3d.comm.PacketConsumer;
import ab3d.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class AuctionReadPacketProducer implements Runnable {

  public static int MAXIMUM_PACKET_SIZE = 8*1024;
  public static int INPUT_STREAM_BUFFER_SIZE = 4*1024;

  private boolean runnable=true;

  private PacketConsumer consumer;
  private Log log;
  private Thread read_thread;
  private ServerSocket ss;
  private Socket ai_sock;
  private int port;
  public HostMessenger messenger;

  public AuctionReadPacketProducer(PacketConsumer c, Log l, int port) throws IOException {
    consumer = c;
    log = l;
    ss = new ServerSocket(port);
    this.port = port;
  }


  /**
   * Port 0 lets the system pick a free port, which getPort then reports.
   */
  public AuctionReadPacketProducer(PacketConsumer c, Log l) throws IOException {
    consumer = c;
    log = l;
    ss = new ServerSocket(0);
    this.port = ss.getLocalPort();
  }

  public int getPort() {
    return port;
  }

    public Socket getSocket() {
        return ai_sock;
    }

  public void run() {
    BufferedInputStream is=null;

    // wait for an inbound connection
    try {
      ai_sock = ss.accept();
      // Only one connection is served, so the listener is closed right after accept.
      ss.close();

      is = new BufferedInputStream(ai_sock.getInputStream(), INPUT_STREAM_BUFFER_SIZE);
      messenger = new HostMessenger(ai_sock);

    }
    catch(IOException e) {
      log(1, "as", "SocketReadPacketProducer, port " + port
           + ": " + e);
      runnable = false;
    }

    if(runnable)
      log(2, "as", "SocketReadPacketProducer, port " + port
           + ": inbound connection received");

    // buffer[0..next_empty_pos) holds the received bytes not yet discarded, message_start_pos
    // marks where the packet being collected begins, and scan_start_pos is the first byte not yet
    // checked for a zero terminator.
    byte[] buffer = new byte[MAXIMUM_PACKET_SIZE];
    int next_empty_pos = 0,
        numread = 0,
        scan_start_pos = 0,
        message_start_pos = 0;

    try {
      boolean clean = true;
      // If accept failed, runnable is already false, so the null stream is never read.
      while(runnable) {
	      numread = is.read(buffer, next_empty_pos, MAXIMUM_PACKET_SIZE-next_empty_pos);
        if(numread < 0) {
          log(2, "as", "SocketReadPacketProducer, port " + port + ": EOF");
	        break;
	      }

        next_empty_pos += numread;

        // packets are separated by zero bytes
        for(; scan_start_pos < next_empty_pos; scan_start_pos++) {
          if(buffer[scan_start_pos] == 0) {
            // Empty packets from consecutive zero bytes are skipped, as is the tail of an
            // oversized packet (clean false). Bytes are decoded with the platform default charset.
            if(message_start_pos<scan_start_pos && clean)
              consumer.consumePacket(new String(buffer,
                                                message_start_pos,
                                                scan_start_pos - message_start_pos));
            clean=true;
            message_start_pos = scan_start_pos+1;
          }
        }
        // move the unfinished packet to the start of the buffer
        if(message_start_pos>0) {
          // Example: after 8192 bytes with the last zero at index 6000, the 2191 bytes after it
          // are copied to the front and scanning resumes at 2191.
          int size = scan_start_pos - message_start_pos;
          for(int i = 0; i < size; i++)
            buffer[i] = buffer[message_start_pos + i];
          message_start_pos = 0;
          next_empty_pos = size;
          scan_start_pos = size;
        }
        // packet too large: drop it
        if(next_empty_pos == MAXIMUM_PACKET_SIZE) {
          next_empty_pos = 0;
          scan_start_pos = 0;
          clean=false;
        }

      }

    }
    catch(IOException e) {
      log(2, "as","SocketReadPacketProducer, port " + port
           + ", readloop(): " + e);
    }

    // close streams and socket

    try {
      // a halt before any connection leaves neither
      if (is != null) is.close();
      if (ai_sock != null) ai_sock.close();
    }
    catch(IOException e) {
      log(2, "as","SocketReadPacketProducer, port " + port
          + ", close(): " + e);
    }

  }

  private void log(int severity, String src, String s) {
    if(log != null)
      log.log(severity, src, s);
  }

  public void start() {
    read_thread = new Thread(this);
    read_thread.start();
  }

  /**
   * Closing the sockets ends a blocked accept or read, so the thread stops and the port is free
   * again.
   */
  public void halt() {
    // Cleared first so the read loop stops once any read under way returns.
    runnable = false;
    try {
      ss.close();
      if (ai_sock != null) ai_sock.close();
    }
    catch(IOException e) {
      log(2, "as", "SocketReadPacketProducer, port " + port + ", halt(): " + e);
    }

    read_thread.interrupt();
  }
}
