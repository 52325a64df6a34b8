/*
 * Reads one socket on its own thread, splits the incoming bytes at each 0 byte and hands every
 * non-empty message, decoded with the platform default charset, to the PacketConsumer on that
 * thread. run() owns the buffer and the read loop until EOF, a read failure or halt(). halt() uses
 * the stream and thread that run() sets, so run() must have begun before halt() is called. Closing
 * the stream from halt() makes the blocked read throw; because runnable is then false, that
 * exception does not set error. hadErrorOnFinish() tells whether the loop ended from a failure
 * rather than EOF or halt.
 */
package ab3d.comm;

import ab3d.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;

public class SocketReadPacketProducer implements Runnable {
        /**
         * Bounds one message: a message that fills the whole buffer without a 0 byte is logged and
         * dropped, never passed on.
         */
        public static int MAXIMUM_PACKET_SIZE = 655360 ;
        public static int INPUT_STREAM_BUFFER_SIZE = 4096 ;

        /**
         * Cleared by halt(); besides stopping the loop it tells the catch blocks that a close was
         * requested, so the exception it causes is not an error.
         */
        private boolean runnable = true ;
        private boolean error = false;
        private PacketConsumer consumer ;
        private Log log ;
        private Thread run_thread ;
        private Socket cs ;
        private BufferedInputStream is = null ;
        private int port ;


        public SocketReadPacketProducer (PacketConsumer c, Log l, Socket s)
        {
                consumer = c ;
                log = l ;
		cs = s;
        }

        public boolean hadErrorOnFinish () {return error ;}

        public void run ()
        {
                run_thread = Thread.currentThread () ;
                port = cs.getLocalPort () ;
                try {
                        is = new BufferedInputStream (cs.getInputStream (),
                                                                                INPUT_STREAM_BUFFER_SIZE) ;
                } catch (java.io.IOException e) {
                        log (1, "SocketReadPacketProducer, port " + port + ": " + e) ;
                        // With no stream the loop is skipped and only the socket is closed below.
                        runnable = false ;
                        error = true ;
                }

                byte buffer[] = new byte [MAXIMUM_PACKET_SIZE] ;
                int numread = 0 ;
                int message_start_pos = 0 ;
                int next_empty_pos = 0 ;
                int scan_pos = 0 ;
                boolean clean = true ;

                try {
                        while (runnable) {
                                // Reads into whatever space remains after bytes kept from earlier
                                // reads; blocks until data, EOF or a close.
                                numread = is.read (buffer, next_empty_pos, MAXIMUM_PACKET_SIZE - next_empty_pos) ;

                                if (numread < 0) {
                                        log (2, "SocketReadPacketProducer::run, port " + port + ": EOF") ;
                                        break ;
                                }
                                next_empty_pos += numread ;

                                // each message is terminated by a 0 byte
                                while (scan_pos < next_empty_pos) {
                                        if (buffer [scan_pos] == 0) {
                                                // Two 0 bytes in a row give an empty message, which
                                                // the first test skips; clean is false only for the
                                                // tail of an overflowed message, which is dropped.
                                                if (message_start_pos < scan_pos &&
                                                        clean)
                                                {
                                                        String tmpstr = new String (buffer, message_start_pos, scan_pos - message_start_pos) ;
                                                        consumer.consumePacket (tmpstr) ;
                                                }
                                                clean = true ;
                                                // The next message begins just past this terminator,
                                                // so a later 0 byte ends it.
                                                message_start_pos = scan_pos + 1;
                                        }
                                        scan_pos++ ;
                                }

                                // move an unfinished message to the start of the buffer
                                if (message_start_pos > 0) {
                                        // Bytes after the last terminator form an unfinished
                                        // message; for example with "ab\0cd" buffered,
                                        // message_start_pos is 3 and scan_pos 5, so "cd" (size 2)
                                        // moves to the front and reading resumes at index 2.
                                        int size = scan_pos - message_start_pos ;
                                        for (int i = 0 ;i < size ; i++) {
                                                buffer [i] = buffer [message_start_pos + i] ;
                                        }
                                        message_start_pos = 0 ;
                                        next_empty_pos = size ;
                                        scan_pos = size ;
                                }

                                // Only reached when the buffer is full with no terminator; the
                                // partial message is discarded and clean set false so the rest of
                                // it, up to its 0 byte, is dropped too.
                                if (next_empty_pos == MAXIMUM_PACKET_SIZE) {
                                        log (1, "SocketReadPacketProducer, port " + port + "ERROR: max packet size exceeded while receiving " + 
                                                                new String (buffer, message_start_pos, scan_pos - message_start_pos)) ;
                                        next_empty_pos = 0 ;
                                        scan_pos = 0 ;
                                        clean = false ;
                                }
                        }
                } catch (java.io.IOException e) {
                        // An exception after halt() closed the stream is expected and not
                        // recorded.
                        if (runnable) {
                                log (1, "SocketReadPacketProducer, port " + port + ", readloop (): " + e) ;
                                error = true ;
                        }
                }

                try {
                        // a stream that could not be had leaves only the socket
                        if (is != null) is.close () ;
                        cs.close () ;
                }
                catch (java.io.IOException e) {
                        if (runnable) error = true ;
                }
        }

        private void log (int severity, String s) {
                if (log != null) {
                        log.log (severity, "c", s) ;
                }
        }

        public void halt () {
                runnable = false ;
                try {
                        is.close () ;
			cs.close ();
                        log (2, "SocketReadPacketProducer.halt: closed Socket and BufferedInputStream on port " + port);
                }
                catch (java.io.IOException e) {
                        log (2, "SocketReadPacketProducer.halt: error closing Socket and BufferedInputStream on port " + port + "/" + e);
                }
                run_thread.interrupt () ;
        }
}
