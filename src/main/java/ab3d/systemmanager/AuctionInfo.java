package ab3d.systemmanager;

import ab3d.comm.HostMessenger;

import java.io.IOException;

/**
 * The live record of one running auction: where it listens for the agents' bids and whether it
 * is open (status 1) or closed (status 2).
 */
public class AuctionInfo
{
    private int m_id;
    private String m_host;
    private int m_port;
    private int m_status;
    /** the one connection into the auction, opened by the first send and kept for the game */
    private HostMessenger m_messenger = null;

    public AuctionInfo(int id, String host, int port, int status)
    {
        m_id = id;
        m_host = host;
        m_port = port;
        m_status = status;
    }

    public String getHost()
    {
        return m_host;
    }

    public int getPort()
    {
        return m_port;
    }

    public int getStatus()
    {
        return m_status;
    }

    public void setStatus(int status)
    {
        m_status = status;
    }

    /** Deliver one message to the auction; no reply is read. */
    public void send(String xml) throws IOException
    {
        if (m_messenger == null)
            m_messenger = new HostMessenger(m_host, m_port);
        m_messenger.send(xml);
    }

    /** host:port:id:status */
    public String toString()
    {
        return m_host + ":" + m_port + ":" + m_id + ":" + m_status;
    }
}
