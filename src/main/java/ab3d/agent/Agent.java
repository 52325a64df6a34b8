package ab3d.agent;

import ab3d.auction.BadBidStringException;
import ab3d.auction.Bid;
import ab3d.auction.InvalidMessageException;
import ab3d.auction.PQBid;
import ab3d.auction.PQTransaction;
import ab3d.auction.Quote;
import ab3d.auction.Transaction;
import ab3d.auction.XorBid;
import ab3d.auction.XorTransaction;
import ab3d.comm.HostMessenger;
import ab3d.util.Log;
import ab3d.util.TimeStamp;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * This is the base class for agents, it provides all the basic commands available for agents.
 * This is the class the base class for agent implements should inherit from. This class provides the
 * basic agent funcationality <br>
 *      1.)communication with auction <br>
 *      2.)logging <br>
 *      3.)basic agent actions <br>
 *      4.)convenience methods for time, specific log output, ect.. <br>
 *      5.)config loading <br>
 *      sub class must implements run(), and stop() doc on subclasses for more info
 */
public abstract class Agent implements Runnable
{
    /** current game ID */
	public Integer   gameID;	

	public HostMessenger messenger;    //constains a connection to the server
    public TimeStamp startTime;        //start time of the current game
    public TimeStamp serverLag;        //estimated difference btw local time and server time

    public Log log; 
    public Integer gameType;           //current game type (pq,xor,...)
    public String log_loc = "ag";      //detailed location string for log messages

    public Integer agentID;            //the agent's local ID for this agent
    public Integer lastTransID;        //the global ID of the last transaction(used in getting new transactioins)
    public int commandStatus;           //command status returend for last server command
    
    public XMLOutputter outp;          //XMLOutputer to convert messages to xml
    public SAXBuilder builder;         //SAXBuilder to use for xml parsing


    public final static boolean DEBUG = true;

    //commandStatus possible values
    //default errors (all commands can return)
    public static final int _IO_ERROR = 45;
    public static final int _ROOT_ERROR = 456;   //response root did not match the sent command
    public static final int _BAD_MESSAGE = 4567;
    public static final int _INIT = 45678;

    /**
     * Called to run agent after agent has been initiated with setup(). Usualy an
     * agent will authorize it self and join a game in this function.
     * @see Agent.send
     */
	public abstract void run();

    /**
     * Called to stop agent this can disconnect agent, log the agent out, or whatever
     * a client specific agent implementation call even leave empty
     */
    public abstract void stop();

    /** allow retry if .true. */
    public boolean retry;

    protected String agentName;

    protected String agentPassword;

    protected Properties m_props;

    protected String m_optDir;

	public Agent( String host, int port, String agentID, String agentPW )
	{
	    this.log = null;
        setup( host, port, agentID, agentPW );
	}

    public Agent( String host, int port, String agentID, String agentPW, Log l )
    {
        this.log = l;
        setup( host, port, agentID, agentPW );
    }

    /**
     * Used by AgentLoader through reflection, so it must stay public and take no arguments. It
     * does not connect; setup(String) must follow. agentID holds 666 until auth() replaces it with
     * the server's userID.
     */
    public Agent()
    {
        this.outp = new XMLOutputter();
        this.outp.setTextTrim( true );
        this.agentID = new Integer( 666 );
        this.log = null;
        this.messenger = null;
        this.more = true;
        this.lastTransID = null;
    }

    /**
     * Loads basic agent info and then calls full setup<br>
	 * will halt system if any errors occur. See Agent.setup(String, int,
	 * String, String) for the connecting behavior.
	 * <br>xml must be of the form<br>
     * <param><br>
     * <host></host><br>
     * <port></port><br>
     * <userName></userName><br>
     * <userPW></userPW> <br>
     * </param><br>
	 * <br>
	 *
	 * @param xml xml string of the form above with params in each tag
	 */
	public void setup( String xml )
	{
		Element     root = null;    //root of xml document
		String      host = null;    //host to connect to
		String      portStr = null; //port as string (used in building xml rep)
		String      agentID = null; //agent's user name
		String      agentPW = null; //agent's password
		int         port = -1;      //port to connect to

		try
		{           
			// The builder is created lazily and shared with send(Element), so whichever runs first
			// configures it. External general and parameter entities are switched off, so parsing
			// never resolves entities that point outside the document.
			if( builder == null )
			{
				builder = new SAXBuilder();
				builder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				builder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			}

        	org.jdom.Document doc = builder.build(
                new java.io.CharArrayReader( xml.toCharArray() ) );
			root = doc.getRootElement();

		} catch( Exception e ) 
		{
            // Any parse failure ends the whole process, which stops every agent thread started in
            // the same JVM.
            e.printStackTrace();
			log( 1, "Agent::Agent: getroot failed" );
            System.exit( -1 );
		}

        // Assignments chain through short-circuit ||, so the first missing tag stops the check and
        // the process exits. Only userPW is trimmed; host, port and userName are used exactly as
        // written.
        if( root == null ||
            (host   = root.getChildText( "host" )) == null   ||
            (portStr= root.getChildText( "port" )) == null   ||
            (agentID= root.getChildText( "userName" )) == null   ||
            (agentPW= root.getChildTextTrim( "userPW" )) == null      )
        {
			log( 1, "Agent::Agent  Missing xml params" );
            System.exit( -1 );
        }
        //set log file and params

        this.log = null;

        // A non-numeric port throws NumberFormatException, which is not caught here and reaches
        // the caller.
        port = Integer.parseInt( portStr );
        setup( host, port, agentID, agentPW );

	}

    public void setLog( Log l )
    {
        this.log = l;
        log( 2, "Agent::setLog, log initialized" );
    }

	/**
     * Connects to server and authorizes the agent with the given name and
	 * password, retrying the authorization until it succeeds. Does not join
	 * a new game, must call nextGame for a new game.
	 *
     * @param host  host to connect to
     * @param port   port to connect to
     * @param aID    user name for agent
     * @param aPW   user pw for agent
     * @return     true if setup successful
	 */
	public boolean setup( String host, int port, String aID, String aPW  )
	{
        this.outp = new XMLOutputter();
        this.outp.setTextTrim( true );

        this.agentName = aID;
        this.agentPassword = aPW;

        // If the connection fails, the method returns false before any auth attempt, and messenger
        // keeps its earlier value.
        try
        {
            this.messenger =  new HostMessenger( host, port );
        } catch( IOException e )
        {
            log( 1, "Agent::setup:  unable to connect hostMessenger "
                         + host + "," + port );
            return false;
        }

		// login agent info
        while( !auth( aID, aPW ))
        {
            sleepFor( 4000 );
        };
        // retry is set only after auth succeeds. During the auth loop send(String) does not
        // reconnect a dropped connection. After this point it reconnects before each send.
        this.retry = true;

        return true;
	}

	/**
     * Sets the log and then calls setup(String, int, String, String).
	 *
     * @param host  host to connect to
     * @param port   port to connect to
     * @param aID    user name for agent
     * @param aPW   user pw for agent
     * @param l      the log file
	 */

    public boolean setup( String host, int port, String aID, String aPW,Log l )
    {
        this.log = l;
        return setup( host, port, aID, aPW );
    }

    /**
     * Sends submitBid command to server, and returns the submitted bid if successful
     * bid will be assigned a bid_id and all other params
     * @see Agent.replaceBid
     * @param b  the bid to submit
     * @param auctionID  the auction to submit to
     * @return  the submitted bid if successful null otherwise
     */

    public Bid submitBid(Bid b,Integer auctionID)
    {
        // The caller's bid is changed: divisible is forced to 1 and both expire fields to 0 before
        // they are copied into the request.
        if( this.outp == null )
        {
            this.outp = new XMLOutputter();
        }
        Bid bid = newBid(b.type);
        if( bid == null )
        {
            return null;
        }

        b.divisible = new Integer(1);
        b.expireTime = new Integer(0);
        b.expireMode = new Integer(0);

        bid.bidString = b.activeBidString();
        bid.agent_id = agentID;
        bid.divisible=b.divisible;
        bid.expireTime=b.expireTime;
        bid.expireMode = b.expireMode;
        bid.type = b.type;

        // The root is renamed to the command name because send(Element) accepts only a response
        // whose root has the same name.
        Element root = bid.toXMLTree();
        root.setName("submitBid");
        root.addContent( (new Element("auctionID")).setText(auctionID.toString()));
       
        if( ( root = send( root ) ) == null )
        {
            return null;
        }

        // The concrete class of the result follows the "type" element in the server's response,
        // not b.type.
        return newBid(root);
    }

    /**
     * Sends replaceBid command to server, and returns the submitted bid if successful
     * bid must have correct bid_id to be replaced
     * @see Agent.submitBid
     * @param b  the bid to submit
     * @param auctionID  the auction to submit to
     * @return  the submitted bid if successful null otherwise
     */
    public Bid replaceBid(Bid b,Integer auctionID)
    {
         // bid_id must already be set on b; the server uses it to pick the bid being replaced.
         Bid bid = newBid( b.type );

        b.divisible = new Integer(1);
        b.expireTime = new Integer(0);
        b.expireMode = new Integer(0);

        bid.bid_id = b.bid_id;
        bid.bidString = b.activeBidString();
        bid.bidHash = b.bidHash;
        bid.expireMode = b.expireMode;
        bid.expireTime = b.expireTime;
        bid.divisible = b.divisible;
        bid.type = b.type;

        Element root = bid.toXMLTree( );
        root.setName( "replaceBid" );
        root.addContent( (new Element("auctionID")).setText(auctionID.toString()));

        if(( root = send(root)) == null )
        {
            return null;
        }

        // Unlike submitBid, the response is parsed using the request's type rather than the type
        // in the reply.
        return newBid(bid.type,root);
    }

    /**
     * Withdraw the bid from the given auction
     * @param auctionID  tha auction to withdraw from
     * @return   true if withdraw was successfull false otherwise
     */
    public boolean withdrawBid(Integer auctionID)
    {
        String ret;
        StringBuffer strBuf = new StringBuffer();
        // A withdraw is sent as a submitBid whose bid string is ((0 0.0)).
        strBuf.append( "<submitBid>" );
        strBuf.append( "<auctionID>" );
        strBuf.append( auctionID );
        strBuf.append( "</auctionID>" );
        strBuf.append( "<agentID>" );
        strBuf.append( agentID );
        strBuf.append( "</agentID>" );
        strBuf.append( "<bidString>((0 0.0))</bidString>" );
        strBuf.append( "<expireMode>0</expireMode>" );
        strBuf.append( "<expireTime>0</expireTime>" );
        strBuf.append( "<divisible>0</divisible>" );
        strBuf.append( "</submitBid>" );
        // This goes through send(String), so commandStatus is changed only on an I/O error.
        // Callers must rely on the returned boolean.
        if(( ret = send( strBuf.toString() ) ) == null )
        {
            return false;
        }
        // Success is a plain text match, so the status must appear exactly as
        // <commandStatus>0</commandStatus> with no whitespace inside.
        if( ret.indexOf("<commandStatus>0</commandStatus>") == -1 )
        {
            return false;
        }
        return true;
    }

    /**
     * Sends recoverBids command to server and returns the bids in response
     * @return   HashMap of auctionID's -> recovered bids
     * @associates Bid
     */
    public HashMap recoverBids()
    {
        HashMap bids = new HashMap();
        Element root = new Element("recoverBidIDs");
        try
        {
            if(( root = send(root)) == null )
            {
                return null;
            }
        }catch( Exception e )
        {
            log( 1, "Agent::recoverBids: invalid xml" );
            commandStatus = _BAD_MESSAGE;
            return null;
        }

        Element child;
        if(( child = root.getChild("auctionBidIDs")) == null
            ||(child = child.getChild("list")) == null )
        {
            log( 1, "Agent::recoverBids: could not get recoverBidIDs" );
            return null;
        }

        List translist = child.getChildren();
        Iterator i = translist.iterator();
        while( i.hasNext() )
        {
            Element e = (Element)i.next();
            Integer auctionID=null;
            // A bare PQBid only carries bid_id into bidInfo(); the full bid and its real type come
            // from the server.
            Bid b = new PQBid();
            try
            {
                if(( child = e.getChild("auctionID")) != null )
                {
                    auctionID = new Integer(child.getText());
                }
                if(( child = e.getChild("bidID")) != null )
                {
                    b.bid_id = new Integer(child.getText());
                }
            }catch(NumberFormatException ne)
            {
                commandStatus = _BAD_MESSAGE;
                return null;
            }
            if( b.bid_id == null || auctionID == null )
            {
                commandStatus = _BAD_MESSAGE;
                log( 1, "Agent::recoverBids: could not get recoverBidIDs" );
                return null;
            }

            //get detailed bid info
            Bid tmp = bidInfo(b);
            if( tmp == null || tmp.type == null )
            {
                log( 1, "Agent::recoverBids: missing bid type" );
                return null;
            }


            // The bid is rebuilt from the server's XML so that its class (PQBid or XorBid) matches
            // the reported type.
            b = newBid(tmp.toXMLTree());

            // Results are keyed by auctionID, so a second bid for the same auction replaces the
            // first.
            bids.put(auctionID,b);
        }

        // While the server reports more, the command is sent again and later pages are merged in.
        // A failed later page keeps what is already gathered.
        if ( root.getChildTextTrim("more").compareTo("0") != 0 )
        {
            HashMap rest = recoverBids();
            if( rest != null )
            {
                bids.putAll(rest);
            }
        }

        return bids;
    }

    /**
     * Get info on a bid/comp from the auction
     * @param b  the bid requested information on
     * @return  the bid from the server
     */
    public Bid bidInfo(Bid b)
    {
        Element root = new Element("bidInfo");
        root.addContent( (new Element("bidID")).setText(b.bid_id.toString()));
        if(( root = send(root)) == null )
        {
            return null;
        }
        return newBid(root);
    }

    /**
     * get a quote on the current bid/comp state
     * @param b  the bid requested information on
     * @return  the bid from the server
     *
     * if b  or b.bid_id is null then just a general quote is requested
     */
    public Quote getQuote( Bid b,Integer auctionID )
    {
        Element root;
        Quote quote = null;
        root = new Element( "getQuote" );
        root.addContent( (new Element("auctionID")).setText(auctionID.toString()));
        // Without a usable bid_id, the request carries only auctionID and asks for a general
        // quote.
        if( b != null && b.bid_id != null )
            root.addContent( (new Element("bidID")).setText(b.bid_id.toString()));

        if(( root = send(root)) == null )
        {
            return null;
        }

        try
        {
            quote = new Quote( root );
        }catch(InvalidMessageException e )
        {
            log( 1, "Agent::getQuote, unable to creat Quote" );
            commandStatus = _BAD_MESSAGE;
            return null;
        }
        return quote;
    }

    /**
     * Requeste new transactions and set internal state to last transaction
     * in chrnological order.
     * @return the vector of transactions in chronologic order (trans id ascending)
     */
	public Vector getNewTransactions()
    {
        if( lastTransID == null )
        {
            // With no transaction seen yet, -1 asks for every id greater than -1.
            return getTransactions( new Integer(-1));
        }else
        {
            return getTransactions( lastTransID );
        }
    }

    /**
     * Requests transactions with ids greater than lastID
     * @param lastID requests transactions with ids greater than this id
	 * @return the vector of transactions in chronologic order (trans id ascending)
     */
    public Vector getTransactions(Integer lastID)
    {
        // Returns null, not an empty Vector, when there are no new ids. TreeSet iterates in
        // ascending order, so the Vector is ordered by id. An entry is null when its transInfo()
        // lookup failed.
        Integer id;
        Vector transactions = null;
        TreeSet t = getTransIDs(lastID);
        if( t == null||t.size() == 0 ) return null;
        transactions = new Vector();
        Iterator i = t.iterator();
        while( i.hasNext() )
        {
            id = (Integer)i.next();
            transactions.add(transInfo(id));
        }
        return transactions;
    }

    /**
     * Requests info on all transactions after last known transaction id
     * @return All transaction ids greater than last processed id. null if 
     * connection is down or command failed/bad message
     */
    private TreeSet getTransIDs()
    {
        return getTransIDs( this.lastTransID );
    }

    /**
     * Requests info on all transactions after last known transaction id
     * @param lastID  id to request ids after
     * @return All transaction ids greater than last input id. null if connection
     * is down or command failed/bad message
     */
    private TreeSet getTransIDs(Integer lastID)
    {
        Element root = new Element("transIDs");
        TreeSet transIDs = new TreeSet();
        
        root.addContent(
            (new Element( "earliestTransID" )).setText( lastID.toString() ));

        if(( root = send(root)) == null )
        {
            return null;
        }

        Element child;
        if(( child = root.getChild("ids")) == null 
            || (child = child.getChild("list")) == null )
        {
            log( 1, "Agent::getTransIDs, invalid response to transIDs" );
            return null;
        }

        List translist = child.getChildren();
        Iterator i = translist.iterator();
        while( i.hasNext() )
        {
            Element e = (Element)i.next();
            transIDs.add(new Integer(e.getTextTrim()));
        }

        // An empty page returns null and leaves lastTransID unchanged.
        if( transIDs.size() == 0 ) return null;

        //set new state=last ID in this batch of transactions we're caught up to date!
        this.lastTransID = (Integer)transIDs.last();

        if ( root.getChildTextTrim("more").compareTo("0") != 0 )
        {
            TreeSet rest =  getTransIDs();
            if( rest != null ) transIDs.addAll(rest);
        }

        return transIDs;
    }

    /**
     * requests info on a particular transaction
     * @param id     the id of the transaction to query the server for
     * @return the transaction requested or null if errors/io error 
     */
    private Transaction transInfo(Integer id)
    {
        Element root = new Element("transInfo");
        Element temp;
        root.addContent( (new Element("transID")).setText(id.toString()));
        if(( root = send(root)) == null )
        {
            return null;
        }

        if(( temp = root.getChild( "quantity" )) == null )
        {
            commandStatus = _BAD_MESSAGE;
            return null;
        }
        Integer quantity = new Integer(temp.getTextTrim());

        if(( temp = root.getChild( "tradePartyID" )) == null )
        {
            Integer tpID = null;
        }else
        {
            Integer tpID = new Integer(temp.getTextTrim());
        }
        // Negative quantity means this agent sold, so tradePartyID becomes buyerID. Example:
        // quantity -3 adds sellerID=agentID. Zero or positive quantity is treated as a buy.
        if( quantity.intValue() < 0 )
        {
            temp = (new Element("sellerID")).setText(agentID.toString());
            root.addContent( temp );
            if(( temp = root.getChild( "tradePartyID" )) != null )
                temp.setName("buyerID");

        }else
        {
            temp = (new Element("buyerID")).setText(agentID.toString());
            root.addContent( temp );
            if(( temp = root.getChild( "tradePartyID" )) != null )
                temp.setName("sellerID");
        }

        return newTransaction(root);
    }

    /**
     * Sends xml request to server, will reconnect in case of error.
     * will store error code in commandStatus. Parses xml return by server and
     * checks it against sent request command.
     * @param root   xml to send
     * @return   xml response from server or null if command failed
     */
    protected Element send( Element root )
    {
        String ret;
        // _INIT stays as the status when the method returns before any send, for example with no
        // messenger.
        commandStatus = _INIT;

        if( this.outp == null )
        {
            this.outp = new XMLOutputter();
        }
        String callType = root.getName();
        String s = this.outp.outputString(root);


        if( messenger == null )
        {
            return null;
        }

        // auth requests carry the password, so their content is not logged
        if( callType.compareTo( "auth" ) == 0 )
        {
            log( 3, "Agent::send: sending: auth request" );
        }else
        {
            log( 3, "Agent::send: sending: "+s );
        }

        //utility send
        ret = send(s);

        log( 3, "Agent::send: received: "+ret );

        if( ret == null )
        {
            return null;
        }

        try
        {
            if( builder == null )
            {
                builder = new SAXBuilder();
                builder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
                builder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            }
        	org.jdom.Document doc = builder.build(
                new java.io.CharArrayReader( ret.toCharArray() ));
            root = doc.getRootElement();

        } catch( Exception e )
        {
            e.printStackTrace();
            log( 1, "getRoot failed" );
            commandStatus = _ROOT_ERROR;
            return null;
        }

        // A reply whose root is for a different command is rejected with _ROOT_ERROR.
        if( root.getName().compareTo( callType ) != 0 )
        {
            commandStatus = _ROOT_ERROR;       //a communications error
            return null;
        }
        commandStatus =
        Integer.parseInt( root.getChildTextTrim( "commandStatus" ));
        return root;
    }

    /**
     * logs agent in and sets private data
     * @see Agent.setup
     * @param name    username of agent
     * @param pw    password of agent
     * @return     true if agent authorized correctly
     */

    public boolean auth( String name, String pw )
    {
        Element root;
        Element child = null;
        root = new Element( "auth" );
        root.addContent( (new Element("userName")).setText(name));
        root.addContent( (new Element("userPW" )).setText(pw));

        // a refused login (commandStatus other than noError) is not a login
        if(( root = send(root)) == null || commandStatus != 0 )
        {
            return false;
        }

        try
        {
            if((child = root.getChild("userID")) != null )
            {
                agentID = new Integer(child.getText());
            }
        }catch( NumberFormatException ne )
        {
            commandStatus = _BAD_MESSAGE;
            return false;
        }

        return true;
    }

    /**
     * Sends a quit command to the server
     */
    public void quit()
    {
        send( new Element( "quit" ));
    }

    /**
     * gets the current servertime for the game
     * @return servers current time will return null if unable to contact server
     */
    public TimeStamp getServerTime( )
    {
        Element child, root = new Element( "serverTime" );

        if(( root = send(root)) == null )
        {
            return null;
        }

        if(( child = root.getChild("time")) != null )
        {
            return new TimeStamp(child.getText());
        }

        return null;
    }    

    /**
     * convenience to print to screen for debugging
     */
    public void deb(String s)
    {
        System.out.println(s);
    }

    /**
     * convenience to get auction's in current game
     * @return  the auctionIDs in the current game
     */
	public List getGameAuctionIDs()
    {
        // With no current game, this joins the next game as a side effect.
        if( gameID == null ) nextGame();
        return getGameAuctionIDs( gameID );
    }

    /**
     * convenience to get auction's in given game
	 * @param gid    the gameID to request info for
     * @return  the auctionIDs in the given game
     */
    public List getGameAuctionIDs( Integer gid )
    {
        Element root, child;
        List childList;

        if ( gid == null ) return null;

        root = new Element( "getGameAuctionIDs" );
	    root.addContent( (new Element("gameID")).setText( gid.toString() ));
        if(( root = send(root)) == null )
        {
            return null;
        }

        // Also records the game's start time, which getStartTime() relies on.
        if(( child = root.getChild("startTime")) != null )
        {
            startTime = new TimeStamp(child.getText());
        }

        if( ( child = root.getChild("auctionIDs")) == null 
            || (child = child.getChild("list")) == null )
        {
            log( 1,"Agent::getGameAuctionIDs: invalid response to getGameAuctionIDs" );
            return null;
        }
        root = child;

        childList = root.getChildren();
        return childList;
    }

	/**
	 *
	 * Requests joining next game and stores its game ID and start time
	 *
	 * @return true if game ID and start time were received, false otherwise
     */

	public boolean nextGame()
    {
		Element child, root;

		log( 2,"Agent::nextGame: called" );

        if(( root = send(new Element( "nextGame" ))) == null )
        {
			log( 2,"Agent::nextGame: root is null" );
            return false;
        }

        if(( child = root.getChild("gameID")) != null )
        {
            gameID = new Integer(child.getText());
			log( 2,"Agent::nextGame: game ID: "+gameID );

		    if(( child = root.getChild("startTime")) != null )
			{
				startTime = new TimeStamp(child.getText());
				log( 2,"Agent::nextGame: startTime: "+startTime );
			    return true;
            }
			log( 2,"Agent::nextGame: else startTime" );
			return false;
        }
		log( 2,"Agent::nextGame: else gameID == null" );
		return false;
    }

    /**
     * Returns the games parameters back from the server.
     * @param gID   the gameID to query the server about
     * @return  the xml document of the game parameters returned by the server
     */
    public Element getGameParams( Integer gID )
    {
        Element root;

        root = new Element("getGameParams");

        root.addContent( (new Element("gameID")).setText( gID.toString() ));

        if(( root = send( root )) == null ) return null;

        return( root );
    }

    /**
     * get the id of last transation before the current game. Game individual
     * agents's transactions should start after this id.
     * @return   the initial id, null returned if errors
     */
    public Integer getInitialLastTransID()
    {
        Integer id=null;
        Element root;

        if(( root = send( new Element( "initialLastTransID" ))) == null )
            return null;

        try
        {
            Element child;
            if(( child = root.getChild("transID")) != null )
            {
    	        id = new Integer(child.getText());
            }
        }catch( NumberFormatException e )
        {
            commandStatus = _BAD_MESSAGE;
            return null;
        }
        return id;
    }

	/**
	 * sleep until waketime, if supplied argument is less than current
	 * servertime then nothing happens.
     *
	 * @param waketime time to sleep until
	 */
    public void sleep(long waketime)
    {
        long sleeptime;
        while (waketime>now().longValue())
        {
            log( 2, "Agent::sleep(), sleeping until: "+ waketime);
            sleeptime = waketime - now().longValue();
            if (sleeptime>0)
            {
                try
                {
                    Thread.sleep( sleeptime );
                }catch( InterruptedException e ) {}
            }
        }
    }


    /**
     * logs log entries, can be overridden by subclasses to provide more logging
     *  info/mask entries  <br>
	 * @param code  logging code for entry
	 * @param msg   message to log
     */

    public void log( int code, String msg )
    {
        // Every message is prefixed with agentID, which is the 666 placeholder before auth.
        msg = agentID + "," + msg;
        if( log == null )
        {
            System.out.println(code + "::" + msg);
        }else
        {
            log.log( code, log_loc, msg );
        }
    }

    /**
     * A missing or unrecognised type falls back to PQBid. Returns null if the bid string cannot be
     * parsed.
     */
    public Bid newBid( Element root )
    {
        try
        {
            String temp;
            if((temp=root.getChildTextTrim("type"))!= null )
            {
                if( temp.compareTo("pq") == 0 )
                {
                    return new PQBid(root);
                }else if( temp.compareTo("xor") == 0 )
                {
                    return new XorBid(root);
                }else return new PQBid( root );
            }else return new PQBid(root);
        }catch(BadBidStringException e )
        {
            log( 1, "Agent::newBid: ERROR BadBidStrigException" );
            log( 1, e.getStackTrace().toString() );

            return null;
        }
    }

    /**
     * The class is chosen by the type argument; any "type" element inside root is ignored.
     */
    public Bid newBid(String type, Element root)
    {
        try
        {
            if(type == null )return new PQBid( root );
            else if( type.compareTo("pq") == 0 ) return new PQBid(root);
            else if( type.compareTo("xor") == 0)return new XorBid(root);
            else return new PQBid(root);
        }catch( BadBidStringException e)
        {
            log( 1, "Agent::newBid: ERROR BadBidStrigException");
            log( 1, e.getStackTrace().toString() );

            return null;
        }
    }


    /**
     * An empty bid of the requested class; unknown or null types give PQBid.
     */
    public Bid newBid(String type)
    {
        if( type == null ) return new PQBid();
        else if( type.compareTo("pq") == 0 ) return new PQBid();
        else if( type.compareTo("xor")==0)return new XorBid();
        else return new PQBid();
    }

    /**
     * A missing or unrecognised type falls back to PQTransaction. Returns null on an invalid
     * message.
     */
    public Transaction newTransaction( Element root )
    {
        try
        {
            String temp;
            if((temp=root.getChildTextTrim("type"))!= null )
            {
                if( temp.compareTo("pq") == 0 )
                {
                    return new PQTransaction(root);
                }else if( temp.compareTo("xor") == 0 )
                {
                    return new XorTransaction(root);
                }else return new PQTransaction( root );
            }else return new PQTransaction(root);
        }catch(InvalidMessageException e )
        {
            log( 1, "Agent::newBid: ERROR InvalidMessageException" );
            log( 1, e.getStackTrace().toString() );

            return null;
        }
    }

    /**
     *  send and return String
     *  sends a command to server and returns the server's response without any processing
	 *  @param s  String to send to server
	 *  @return   String returned by server
     */
    protected String send( String s )
    {
        try
        {

            // A disconnected messenger is reconnected only when retry is true; otherwise the call
            // fails with _IO_ERROR.
            if(!messenger.isConnected()){
                if (! retry ){
                 log( 1, "write to auction failed, disconnected:" );
                commandStatus = _IO_ERROR;
                return null;
                } else{
                messenger.connect();
                }

            }

            // On success commandStatus is not touched here; send(Element) sets it from the parsed
            // reply.
            return messenger.sendReply( s);
        } catch ( IOException e )
        {
                log( 1, "write to auction failed: "+ e );
                commandStatus = _IO_ERROR;
                return null;
        }
    }

    /**
     * sleep thread for some time
	 * @param millis    the number of milli seconds to sleep thread for
     */

    protected void sleepFor( int millis )
    {
        try
        {
            Thread.sleep( millis );
        }catch( InterruptedException e ){}
    }

    private boolean more;

    /**
     * returns the servertime as best as Agent can estimate it
     * @return   returns the approximate server time
     */
    public TimeStamp now()
    {
        // Until updateServerLag() succeeds, the offset is zero and now() is plain local time.
        if( serverLag == null ) serverLag = new TimeStamp(0);
        return new TimeStamp().sum(serverLag);
    }

    /**
     * recalculates the approximation of the servertime with the servertimestamp
     */
    public void updateServerLag()
    {
        // Local time is taken before the request, so the computed offset also absorbs the
        // request's travel time.
        TimeStamp servertime, localtime=new TimeStamp();
        Element root= new Element("serverTime");

        if(( root = send(root)) == null )
        {
            return;
        }

        servertime = new TimeStamp(root.getChildTextTrim("time"));

        if(servertime==null)
        {
            System.out.println("error on getting servertime");
            System.exit(1);

        }
        serverLag = servertime.diff(localtime);
    }

    /**
     * gets the starttime of the current game
     * @return returns the starttime of the current game if unset querys server
     *  for info
     */
    public TimeStamp getStartTime()
    {
        // With no start time yet, this queries the game's auctions, which may also join the next
        // game.
        if( startTime == null ) getGameAuctionIDs();
        return this.startTime;
    }

    /**
     * returns the last command status
     * @return    the last status integer
     */
    public int lastCommandStatus()
    {
        return this.commandStatus;
    }

    /**
     * loads properties stored in config file
     * @param config   the filename to the config file
     */
    public void loadConfig( String config )
    {
        try
        {
            m_props = new Properties();
            m_props.load( new FileInputStream( config ) );
            // OPT_BIN_DIR defaults to the current directory. A config file that cannot be read
            // exits the process with status 0.
            m_optDir = m_props.getProperty( "OPT_BIN_DIR", "./" );
        }
        catch( IOException e )
        {
            System.out.println("Agent::loadConfig: error opening/processing config file: " + config + "/" + e);
            System.exit(0);
        }
    }


}
