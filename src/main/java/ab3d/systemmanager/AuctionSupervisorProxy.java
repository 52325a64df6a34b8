package ab3d.systemmanager;

import ab3d.comm.HostMessenger;
import ab3d.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The system manager's side of the auction supervisors: each registered supervisor by name, with
 * one control connection, opened at the start of a game, for its request/reply messages.
 */
public class AuctionSupervisorProxy
{
    private Log m_log;
    /** name -> Supervisor */
    private HashMap m_supervisors = new HashMap();

    private static class Supervisor
    {
        String host;
        int port;
        HostMessenger messenger = null;
    }

    public AuctionSupervisorProxy(Log l)
    {
        m_log = l;
    }

    /** The <ab3dAuctionSupervisor> message: name, host, port. */
    private Element parse(String xml) throws IOException
    {
        try {
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return builder.build(new StringReader(xml)).getRootElement();
        } catch (Exception e) {
            throw new IOException("AuctionSupervisorProxy::parse: " + e);
        }
    }

    public synchronized boolean hostExists(String xml) throws IOException
    {
        return m_supervisors.containsKey(parse(xml).getChildTextTrim("name"));
    }

    public synchronized void addHost(String xml) throws IOException
    {
        Element root = parse(xml);
        Supervisor s = new Supervisor();
        s.host = root.getChildTextTrim("host");
        try {
            s.port = Integer.parseInt(root.getChildTextTrim("port"));
        } catch (NumberFormatException e) {
            throw new IOException("AuctionSupervisorProxy::addHost: port is not a number: " + xml);
        }
        m_supervisors.put(root.getChildTextTrim("name"), s);
    }

    /** null if no supervisor has that name */
    public synchronized String getHost(String name)
    {
        Supervisor s = (Supervisor)m_supervisors.get(name);
        return s == null ? null : s.host;
    }

    /** -1 if no supervisor has that name */
    public synchronized int getPort(String name)
    {
        Supervisor s = (Supervisor)m_supervisors.get(name);
        return s == null ? -1 : s.port;
    }

    /** Connect anew to every registered supervisor, which may have restarted since the last game. */
    public synchronized void connectToAll()
    {
        for (Iterator it = m_supervisors.keySet().iterator(); it.hasNext();) {
            String name = (String)it.next();
            Supervisor s = (Supervisor)m_supervisors.get(name);
            if (s.messenger != null) {
                try {
                    s.messenger.disconnect();
                } catch (IOException e) {
                }
            }
            try {
                s.messenger = new HostMessenger(s.host, s.port);
                m_log.log(2, "sm", "AuctionSupervisorProxy::connectToAll: connected to " + name + " at " + s.host + ":" + s.port);
            } catch (IOException e) {
                m_log.log(1, "sm", "AuctionSupervisorProxy::connectToAll: cannot connect to " + name + " at " + s.host + ":" + s.port + ": " + e);
            }
        }
    }

    /**
     * Send a message to the named supervisor and return its reply; "" on any error, after which
     * the connection is dropped and the next connectToAll opens a new one.
     */
    public synchronized String send(String name, String xml)
    {
        Supervisor s = (Supervisor)m_supervisors.get(name);
        if (s == null || s.messenger == null) {
            m_log.log(1, "sm", "AuctionSupervisorProxy::send: no connection to supervisor " + name);
            return "";
        }
        String reply = "";
        try {
            reply = s.messenger.sendReply(xml);
        } catch (IOException e) {
            m_log.log(1, "sm", "AuctionSupervisorProxy::send: error sending to supervisor " + name + ": " + e);
        }
        if (reply.equals("")) {
            try {
                s.messenger.disconnect();
            } catch (IOException e) {
            }
            s.messenger = null;
        }
        return reply;
    }

    /** Tell every supervisor to stop its auctions and exit. */
    public synchronized void shutDownAuctionSupervisors()
    {
        connectToAll();
        for (Iterator it = m_supervisors.keySet().iterator(); it.hasNext();)
            send((String)it.next(), "<supervisorControl><action>shutdown</action></supervisorControl>");
    }
}
