package ab3d.comm;

/**
 * Each data string is one message without its terminating 0 byte.
 */
public interface PacketConsumer {
   /**
         Consumes one received packet. Called synchronously
         from the reading thread.
   */
  public void consumePacket (String data);

}
