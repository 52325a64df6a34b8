/*
 * Scores a finished game from its log and writes the result as an XML file. The read methods parse
 * log elements into shared per-agent maps: task preferences and the task-count fields, commitments
 * with repeated task IDs dropped, auction IDs mapped to a resource type and slot, and final buys
 * and sells that set each agent's resource holdings and expense. generateScore then walks each
 * agent's commitments in list order. It accepts a task only when the task is on time, its required
 * task was accepted in an earlier slot, and the slot's holdings cover it; it then deducts those
 * resources and adds the task value. Finally it writes the game ID, the preferences, the
 * commitments with their validity, each score and expense, and the saved transactions into one XML
 * document. readFinalTrans needs the auction map and the agent's expense entry to exist before it
 * runs.
 */
package ab3d.games.mkids;

import ab3d.systemmanager.Scorer;
import ab3d.util.InvalidXMLException;
import ab3d.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
  *<p> A class used for generating score from the game log and creating an XML file for future use </p>
  ***/


public class mkidsScorer extends Scorer
{
    /**
     * Maps an agent ID to an agentTuple element holding copies of that agent's final buy and sell
     * lists; readFinalTrans fills it and generateScore emits it unchanged in the transactions
     * section, so every scored agent needs an entry.
     */
    HashMap m_transList;

    /**
     * Buffer, writer and outputter reused by elementToString across calls; created lazily on its
     * first call and reset before each use.
     */
    StringWriter m_stringWriter;
    PrintWriter  m_printWriter;
    XMLOutputter m_serializer;

    /**
     * Largest task ID seen in getGameParams messages, and the largest amount by which a getEvents
     * task ID exceeds it; these fields are shared across all agents and bound the ID range
     * readGameParam logs.
     */
    protected int m_numStaticTasks = 0;
    protected int m_numDynamicTasks = 0;

    /** The game's timing, from its getGameParams (mkidsConstant's where they lack it). */
    protected long m_phaseOneEndTime = mkidsConstant.phaseOneEndTime;
    protected long m_msPerSlot = mkidsConstant.msPerSlot;

    public mkidsScorer()
    {
        super();
        m_transList = new HashMap();
    }

    public mkidsScorer( int gameID )
    {
        super( gameID );
        m_transList = new HashMap();
    }

    /**
     * Returns 0 on success and -1 when the log cannot be read or the XML file cannot be written.
     * Each agent in m_agent is expected to have entries in m_prefs, m_holdings and m_expenses. Its
     * task IDs should run from 1 to the number of its tasks, because they index the complete array
     * directly.
     */
    public int generateScore( String logFilename, String xmlFilename )
    {
        init();
        if( readLog( logFilename ) != 0 )
        {
            log( 1, "mkidsScorer::generateScore: error reading log file: " + logFilename );
            return -1;
        }
        else
            log( 2, "mkidsScorer::generateScore: number of agents found: " + m_agent.size() );

        // One score per agent, in m_agent order; it stays 0.0 for an agent with no commitments or
        // with none valid.
        double[] score = new double[ m_agent.size() ];

        try
        {

            // check for resources contention for each agent individually and add the money to the score
            for( int i = 0; i < m_agent.size(); i++ )
            {
                String agent = (String)m_agent.get( i );

                log( 2, "mkidsScorer::generateScore: Checking commitment for agent " + agent );

                ArrayList commitList = (ArrayList)m_commits.get( agent );
                HashMap   taskList = (HashMap)m_prefs.get( agent );
                // The holding is changed in place below, so resources used by an accepted task are
                // gone for later commits in the same slot: with 3 units of a resource in slot 2
                // and two tasks each needing 2, the first one listed is accepted and the second is
                // rejected.
                mkidsAgentHolding ah = (mkidsAgentHolding)m_holdings.get( agent );

                // Index 0 is unused; entry k records whether task k has already been accepted for
                // this agent.
                boolean[] complete = new boolean[ taskList.size() + 1 ];

                for( int j = 0; j < complete.length; j++ )
                    complete[j] = false;

                if( commitList == null )
                    score[i] = 0.0;

                else
                {
                    // Commits are processed in the order they were read, so a task whose required
                    // task appears later in the list is rejected, even if that required task is
                    // accepted afterwards.
                    Iterator it = commitList.iterator();
                    while( it.hasNext() )
                    {
                        mkidsCommitTuple ctp = (mkidsCommitTuple)it.next();
                        int taskID = ctp.getTaskID();
                        int slot = ctp.getSlot();
                        long time = ctp.getTime();

                        // check if the commited slot begins after the submission, if yes, penalty will be incurred
                        mkidsTaskPrefTuple task = (mkidsTaskPrefTuple)taskList.get( String.valueOf( taskID ) );

                        // A commit is late when its time minus 5000 exceeds the start of its slot,
                        // phase one plus slot * msPerSlot: with 120000 for both, slot 1 is
                        // accepted up to time 245000 and slot 2 up to 365000. A late commit is
                        // skipped before setValid, so its valid flag is left as it was and it
                        // earns nothing.
                        if( (time - 5000L) > (slot - 1) * m_msPerSlot + m_msPerSlot + m_phaseOneEndTime )
                        {
                            log( 2, "mkidsScorer::generateScore: penalty incurred for task " + taskID + " because it's " +
                                                     "submitted (at time " + time + " after the commited slot" + slot + " begins" );
                            continue;
                        }

                        // A task already accepted is skipped without touching its valid flag.
                        if( !complete[ taskID ] )
                        {
                            boolean ok = true;

                            // check if the parent task is satisified
                            int parentID = task.getRequiredTask();
                            if( parentID > 0 )
                            {
                                mkidsTaskPrefTuple p_task = (mkidsTaskPrefTuple)taskList.get( String.valueOf( parentID ) );

                                // The required task must already be accepted and its slot must be
                                // strictly earlier: a parent in slot 2 with this task in slot 2
                                // fails, and with this task in slot 3 it passes.
                                if( (complete[ parentID ] == false) || (p_task.getCommitedSlot() >= slot) )
                                {
                                    ok = false;
                                    log( 2, "mkidsScorer::generateScore: penalty incurred for task " + taskID + " because " +
                                                             "the parent task " + parentID + " is not yet finished" );
                                }
                            }

                            // check the resource requirements
                            for( int r = 1; r <= mkidsConstant.numResources; r++ )
                            {
                                // Every resource is checked without stopping at the first
                                // shortfall, so each missing resource gets its own log line.
                                if( ah.getHolding( r, slot ) < task.getRequiredResources( r ) )
                                {
                                    ok = false;
                                    log( 2, "mkidsScorer::generateScore: penalty incurred for task " + taskID + " because " +
                                                             "the required holding for resource " + r + " is not enough" );
                                }
                            }

                            // The flag is written here for both outcomes; the commitments section
                            // of the XML reports it as yes or no.
                            ctp.setValid( ok );
                            if( ok )
                            {
                                complete[ taskID ] = true;
                                task.setCommited( true );
                                // This slot is what a dependent task's parent check compares
                                // against.
                                task.setCommitedSlot( slot );

                                score[i] += task.getValue();

                                // remove the resources
                                for( int r = 1; r <= mkidsConstant.numResources; r++ )
                                {
                                    // Resources are deducted only after all checks pass, so a
                                    // rejected task leaves the holdings untouched.
                                    int q = ah.getHolding( r, slot ) - task.getRequiredResources( r );
                                    ah.setHolding( r, slot, q );
                                }

                                log( 2, "mkidsScorer::generateScore: commited task " + taskID + " is valid" );
                            }

                        } // if( !complete[ taskID ] )
                    } // while( it.hasNext() )
                } // if( commitList == null ) ... else ...
            } // for( int i = 0; i < m_agent.size(); i++ )

           /********************** GENERATING THE XML FILE **********************/
           Element root = new Element( "game" );
           root.addContent( new Element( "gameID" ).setText( m_gameID ) );

           //===================== PREFERENCES =====================
           Element preferences = new Element( "preferences" );
           Element plist = new Element( "list" );       // the list of all agents' preferences

           for( int i = 0; i < m_agent.size(); i++ )
           {
               String agent = (String)m_agent.get( i );
               Element atuple = new Element( "agentTuple" );
               Element alist  = new Element( "list" );         // the list of the agent's preferences

               HashMap taskList = (HashMap)m_prefs.get( agent );

               // put the tasks in an ascending order of taskID, a number kept as a String
               TreeSet taskIDs = new TreeSet( new Comparator() {
                   public int compare( Object a, Object b ) {
                       return Integer.parseInt( (String)a ) - Integer.parseInt( (String)b );
                   }
               } );
               taskIDs.addAll( taskList.keySet() );

               Iterator it = taskIDs.iterator();
               while( it.hasNext() )
               {
                   String tID = (String)it.next();
                   mkidsTaskPrefTuple task = (mkidsTaskPrefTuple)taskList.get( tID );
                   alist.addContent( task.toXML() );
               }

               atuple.addContent( new Element( "agentID" ).setText( agent ) );
               atuple.addContent( alist );
               plist.addContent( atuple );
            }
            preferences.addContent( plist );
            
           //===================== COMMITMENTS =====================
           Element commitments = new Element( "commitments" );
           Element clist = new Element( "list" );

           for( int i = 0; i < m_agent.size(); i++ )
           {
               String agent = (String)m_agent.get( i );
               Element atuple = new Element( "agentTuple" );
               Element alist  = new Element( "list" );

               ArrayList commitList = (ArrayList)m_commits.get( agent );

               // An agent without commitments still gets an agentTuple, with an empty list, its
               // score and its expense.
               if( commitList != null )
               {
                   Iterator it = commitList.iterator();
                   while( it.hasNext() )
                   {
                       mkidsCommitTuple ctp = (mkidsCommitTuple)it.next();
                       int taskID = ctp.getTaskID();
                       int slot = ctp.getSlot();
                       long time = ctp.getTime();
                       String valid;
                       if( ctp.isValid() )
                           valid = "yes";
                       else
                           valid="no";

                       Element tp = new Element( "commitmentTuple" );
                       tp.addContent( new Element( "taskID" ).setText( Integer.toString( taskID ) ) );
                       tp.addContent( new Element( "commitToSlot" ).setText( Integer.toString( slot ) ) );
                       tp.addContent( new Element( "timestamp" ).setText( Long.toString( time ) ) );
                       tp.addContent( new Element( "valid" ).setText( valid ) );
                       alist.addContent( tp );
                   }
               }
               
               atuple.addContent( new Element( "agentID" ).setText( agent ) );
               atuple.addContent( alist );
               atuple.addContent( new Element( "Score" ).setText( Double.toString( score[i] ) ) );
               // This is the net value left by readFinalTrans: buys add price times quantity and
               // sells subtract it.
               Double exp = (Double)m_expenses.get( agent );
               atuple.addContent( new Element( "Expense" ).setText( exp.toString() ) );
               clist.addContent( atuple );
           }
           commitments.addContent( clist );

           //===================== TRANSACTIONS =====================
           Element transactions = new Element( "transactions" );
           Element tlist = new Element( "list" );
           for( int i = 0; i < m_agent.size(); i++ )
           {
               String agent = (String)m_agent.get( i );
               // readFinalTrans built this element as a detached root, which is what lets it be
               // attached under the list here.
               Element atuple = (Element)m_transList.get( agent );
               tlist.addContent( atuple );
           }
           transactions.addContent( tlist );


           /*===================== ATTACHING MAIN BRANCHES TO THE ROOT ELEMENT =====================*/
           root.addContent( preferences );
           root.addContent( commitments );
           root.addContent( transactions );

            // building document

            Document doc = new Document( root );

            // writing xml file
            
            FileWriter fw = new FileWriter( new File( xmlFilename ) );
            PrintWriter out = new PrintWriter( fw );
            
            // The file is written without an XML declaration, with newlines and a two-space indent
            // per nesting level.
            XMLOutputter serializer = new XMLOutputter();
            serializer.setOmitDeclaration( true );
            serializer.setNewlines( true );
            serializer.setIndent( "  " );

            serializer.output( doc, out );

            // An IOException from creating, writing or closing the file lands in the catch below
            // and makes the result -1.
            fw.close();
            return 0;
        }
        catch( IOException e )
        {
            log( 1, "mkidsScorer::readLog: error writing file." );
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * getEvents messages carry task preferences under the same taskPreferences list as
     * getGameParams, so they go through readGameParam, which tells the two apart by element name.
     */
    protected int readEvents( Element em )
    {
        return readGameParam( em );
    }

    /**
     * Appends one agent's committed items to its list in m_commits and creates the list on first
     * use, so several messages for the same agent accumulate. Returns -1 when agent, commitedItems
     * or its list is missing, or when a tuple fails to parse; tuples added before a bad one stay
     * in the list.
     */
    protected int readCommitInfo( Element em )
    {
        String agent = em.getChildTextTrim( "agent" );
        Element commit = em.getChild( "commitedItems" );

        if( agent == null )
        {
            log( 1, "mkidsScorer::readCommitInfo: <agent> not found under <getGameParams>." );
            return -1;
        }

        if( commit == null )
        {
            log( 1, "mkidsScorer::readCommitInfo: <commitedItems> not found under <getGameParams>." );
            return -1;
        }

        if( commit.getChild( "list" ) == null )
        {
            log( 1, "mkidsScorer::readCommitInfo: <list> not found under <commitedItems>." );
            return -1;            
        }
        log( 2, "mkidsScorer::readCommitInfo: Reading commited items for agent " + agent );

        List list = commit.getChild( "list" ).getChildren();

        ArrayList commitList;
        if( m_commits.containsKey( agent ) )
            commitList = (ArrayList)m_commits.get( agent );
        else
        {
            commitList = new ArrayList();
            m_commits.put( agent, commitList );
        }

        for( Iterator it = list.iterator(); it.hasNext(); )
        {
            Element tuple = (Element)it.next();
            mkidsCommitTuple cp;
            try
            {
                cp = new mkidsCommitTuple( tuple );
            }
            catch( InvalidXMLException e )
            {
                log( 1, "mkidsScorer::readCommitInfo: commit tuple is not defined properly" );
                return -1;
            }

            // Only the first commit for a task ID is kept; a later one, such as task 4 committed
            // again for another slot, is logged and dropped.
            if( !hasTask( commitList, cp.getTaskID() ) )
            {
                log( 2, "mkidsScorer::readCommitInfo: commited task: " + cp.getTaskID() + " at slot: " +
                                   cp.getSlot() + " at: " + cp.getTime() );
                commitList.add( cp );
            }

            else
                log( 2, "mkidsScorer::readCommitInfo: duplicate task commitment: " + cp.getTaskID() + " at slot: " +
                                       cp.getSlot() + " at: " + cp.getTime() );
        }

        return 0;
    }

    /**
     * Linear scan by task ID, so reading n commits for one agent costs on the order of n squared
     * comparisons.
     */
    protected boolean hasTask( ArrayList list, int id )
    {
        Iterator it = list.iterator();
        while( it.hasNext() )
        {
            mkidsCommitTuple cp = (mkidsCommitTuple)it.next();
            if( cp.getTaskID() == id )
                return true;
        }

        return false;
    }

    /**
     * Fills m_aucID2Tuple, mapping each auction ID to its resource type and slot, which
     * readFinalTrans uses to place bought and sold quantities. A tuple missing type, slot or ID
     * stops the read with -1 and leaves the earlier tuples mapped. A non-numeric value throws
     * NumberFormatException out of this method, because parseInt is not guarded here.
     */
    protected int readAuctionID( Element em )
    {
        log( 2, "mkidsScorer::readAuctionID: Reading auction IDs" );

        Element aucid = em.getChild( "auctionIDs" );
        if( aucid == null )
        {
            log( 1, "mkidsScorer::readAuctionID: <auctionIDs> not found under <getGameAuctionIDs>." );
            return -1;
        }

        if( aucid.getChild( "list" ) != null )
        {
            List list = aucid.getChild( "list" ).getChildren();

            for( Iterator it = list.iterator(); it.hasNext(); )
            {
                Element e = (Element)it.next();
                String str;

                if( (str = e.getChildText( "type" )) != null )
                {
                    int type = Integer.parseInt( str );

                    if( (str = e.getChildText( "slot" )) != null )
                    {
                        int slot = Integer.parseInt( str );

                        if( (str = e.getChildText( "ID" )) != null )
                        {
                            int id = Integer.parseInt( str );

                            mkidsAucInfo ai = new mkidsAucInfo( type, slot );
                            // A repeated auction ID replaces the earlier entry.
                            m_aucID2Tuple.put( new Integer( id ), ai );
                        }
                        else
                        {
                            log( 1, "mkidsScorer::readAuctionID: <ID> not found under <AuctionTuple>." );
                            return -1;
                        }
                    }
                    else
                    {
                        log( 1, "mkidsScorer::readAuctionID: <slot> not found under <AuctionTuple>." );
                        return -1;
                    }
                }
                else
                {
                    log( 1, "mkidsScorer::readAuctionID: <type> not found under <AuctionTuple>." );
                    return -1;
                }
            } // for( Iterator it = list.iterator(); it.hasNext(); )

            return 0;
        }
        else
        {
            log( 1, "mkidsScorer::readAuctionID: <list> not found under <auctionIDs>." );
            return -1;
        }
    }

    /**
     * Rebuilds one agent's holdings and net expense from its final buy and sell lists, and keeps
     * copies of both lists for the XML output.
     */
    protected int readFinalTrans( Element em )
    {
        Element buy = em.getChild( "buy" );
        Element sell = em.getChild( "sell" );
        String agent = em.getChildTextTrim( "agentID" );

        // Agent IDs below -100 are reported as success without reading anything, before the buy
        // and sell checks; the ID must be numeric or parseInt throws.
        if( agent != null && Integer.parseInt( agent ) < -100 )
            return 0;

        log( 2, "mkidsScorer::readFinalTrans: Reading final transactions for agent " + agent );

        if( buy == null )
        {
            log( 1, "mkidsScorer::readFinalTrans: <buy> not found under <finalTrans>." );
            return -1;
        }

        if( sell == null )
        {
            log( 1, "mkidsScorer::readFinalTrans: <sell> not found under <finalTrans>." );
            return -1;
        }

        if( agent == null )
        {
            log( 1, "mkidsScorer::readFinalTrans: <agentID> not found under <finalTrans>." );
            return -1;
        }

        Element root = new Element( "agentTuple" );
        root.addContent( new Element( "agentID" ).setText( agent ) );
        // Cloned because a JDOM element can have only one parent, and buy and sell still belong to
        // the log document.
        root.addContent( (Element)buy.clone() );
        root.addContent( (Element)sell.clone() );

        m_transList.put( agent, root );

        // A fresh holding replaces any earlier one for this agent, so only the last
        // final-transaction message for the agent counts.
        mkidsAgentHolding ah = new mkidsAgentHolding();
        m_holdings.put( agent, ah );

        // The agent must already have an expense entry. The total is updated in a local variable
        // and stored back only after both lists are read, so a failure midway leaves m_expenses
        // unchanged while m_transList and m_holdings are already replaced.
        Double exp = (Double)m_expenses.get( agent );

        if( exp == null )
        {
            log( 1, "mkidsScorer::readFinalTrans: log file is corrupted, cannot find designated user when trying to " +
                               "update the expenses" );
            return -1;
        }

        // buy
        //-----------------------
        List list = buy.getChild( "list" ).getChildren();
        for( Iterator it = list.iterator(); it.hasNext(); )
        {
            Element tuple = (Element)it.next();
            try
            {
                String str;

                if( (str = tuple.getChildTextTrim( "auctionID" )) == null )
                {
                    log( 1, "mkidsScorer::readFinalTrans: <auctionID> cannot found under transaction tuple: " +
                                      elementToString( tuple ) );
                    return -1;
                }
                int aucid = Integer.parseInt( str );

                if( (str = tuple.getChildTextTrim( "price" )) == null )
                {
                    log( 1, "mkidsScorer::readFinalTrans: <price> cannot found under transaction tuple" +
                                      elementToString( tuple ) );
                    return -1;
                }
                double price = Double.parseDouble( str );

                if( (str = tuple.getChildTextTrim( "quantity" )) == null )
                {
                    log( 1, "mkidsScorer::readFinalTrans: <price> cannot found under transaction tuple" +
                                      elementToString( tuple ) );
                    return -1;
                }
                int quantity = Integer.parseInt( str );

                // The auction ID must already have been mapped by readAuctionID.
                mkidsAucInfo ai = (mkidsAucInfo)m_aucID2Tuple.get( new Integer( aucid ) );
                ah.setHolding( ai.getType(), ai.getSlot(), ah.getHolding( ai.getType(), ai.getSlot() ) + quantity );

                exp = new Double( exp.doubleValue() + price * quantity );
            }
            catch( NumberFormatException e )
            {
                log( 1, "mkidsScorer::readFinalTrans: wrong number format" );
                e.printStackTrace();
                return -1;
            }
         } // for( Iterator it = list.iterator(); it.hasNext(); )

         // sell
         //-----------------------
         list = sell.getChild( "list" ).getChildren();
         for( Iterator it = list.iterator(); it.hasNext(); )
         {
             Element tuple = (Element)it.next();
             try
             {
                 String str;
                 if( (str = tuple.getChildTextTrim( "auctionID" )) == null )
                 {
                     log( 1, "mkidsScorer::readFinalTrans: <auctionID> cannot found under transaction tuple" +
                                       elementToString( tuple ) );
                     return -1;
                 }
                 int aucid = Integer.parseInt( str );

                 if( (str = tuple.getChildTextTrim( "price" )) == null )
                 {
                     log( 1, "mkidsScorer::readFinalTrans: <price> cannot found under transaction tuple" +
                                       elementToString( tuple ) );
                     return -1;
                 }
                 double price = Double.parseDouble( str );

                 if( (str = tuple.getChildTextTrim( "quantity" )) == null )
                 {
                     log( 1, "mkidsScorer::readFinalTrans: <price> cannot found under transaction tuple" +
                                       elementToString( tuple ) );
                     return -1;
                 }
                 int quantity = Integer.parseInt( str );

                 mkidsAucInfo ai = (mkidsAucInfo)m_aucID2Tuple.get( new Integer( aucid ) );
                 ah.setHolding( ai.getType(), ai.getSlot(), ah.getHolding( ai.getType(), ai.getSlot() ) - quantity );

                 exp = new Double( exp.doubleValue() - price * quantity );
             }
             catch( NumberFormatException e )
             {
                 log( 1, "mkidsScorer::readFinalTrans: wrong number format" );
                 e.printStackTrace();
                 return -1;
             }
         }

         m_expenses.put( agent, exp );

         for( int s = 1; s <= mkidsConstant.numSlots; s++ )
         {
             for( int r = 1; r <= mkidsConstant.numResources; r++ )
                 log( 2, "mkidsScorer::readFinalTrans: holding (agent: " + agent + ", r: " + r + ", s: " + s + "): " + ah.getHolding( r, s ) );
         }

         return 0;
    }

    /**
     * Stores one agent's task preferences, keyed by task ID as a string, and updates the
     * task-count fields; a getGameParams message that carries msPerSlot also resets the game
     * timing. Any other element name leaves msgType at 0, which stores the tasks without counting
     * them.
     */
    protected int readGameParam( Element em )
    {
        int msgType = 0;

        if( em.getName().equals( "getGameParams" ) )
            msgType = 1;

        if( msgType == 1 && em.getChild( "msPerSlot" ) != null )
        {
            // phaseOneEndTime is read whenever msPerSlot is present; if it is absent, parseLong
            // throws NumberFormatException.
            m_phaseOneEndTime = Long.parseLong( em.getChildTextTrim( "phaseOneEndTime" ) );
            m_msPerSlot = Long.parseLong( em.getChildTextTrim( "msPerSlot" ) );
        }

        if( em.getName().equals( "getEvents" ) )
            msgType = 2;

        Element pref = em.getChild( "taskPreferences" );
        String agent = em.getChildTextTrim( "agent" );
        if( agent == null )
        {
            log( 1, "mkidsScorer::readGameParam: <agent> not found under <getGameParams>." + elementToString( pref ) );
            return -1;
        }

        if( pref == null )
        {
            log( 1, "mkidsScorer::readGameParam: <taskPreferences> not found under <getGameParams>." );
            return -1;
        }

        if( pref.getChild( "list" ) == null )
        {
            log( 1, "mkidsScorer::readGameParam: <list> not found under <taskPreferences>." + elementToString( pref ) );
            return -1;
        }
        log( 2, "mkidsScorer::readGameParam: Reading game parameters for agent " + agent );

        List list = pref.getChild( "list" ).getChildren();

        HashMap agentHash;
        if( m_prefs.containsKey( agent ) )
            agentHash = (HashMap)m_prefs.get( agent );
        else
        {
            agentHash = new HashMap();
            m_prefs.put( agent, agentHash );
        }

        for( Iterator it = list.iterator(); it.hasNext(); )
        {
            Element tuple = (Element)it.next();
            mkidsTaskPrefTuple tp;
            try
            {
                tp = new mkidsTaskPrefTuple( tuple );
            }
            catch( InvalidXMLException e )
            {
                log( 1, "mkidsScorer::readGameParam: task tuple is not defined properly" + elementToString( tuple ) );
                return -1;
            }

            int tid = tp.getTaskID();
            // A task ID already stored for this agent is overwritten by the newer tuple.
            agentHash.put( String.valueOf( tid ), tp );

            switch( msgType )
            {
                case 1:  // getGameParams
                    // The static count is the highest ID, not the number of tuples: IDs 1 to 8
                    // give 8.
                    if( tid > m_numStaticTasks )
                        m_numStaticTasks = tid;
                    break;

                case 2:  // getEvents
                    // Dynamic tasks are counted past the static ones: with 8 static tasks, event
                    // tasks 9 and 10 give 2. This depends on getGameParams having been read first.
                    if( tid - m_numStaticTasks > m_numDynamicTasks )
                        m_numDynamicTasks = tid - m_numStaticTasks;
                    break;
            }
        }

        int sid, eid;

        // getGameParams logs IDs 1 to the static count, and any other message logs the dynamic
        // range, such as 9 to 10. Every ID in the range must be in this agent's map, because the
        // lookup result is used without a null check.
        if( msgType == 1 )
        {
            sid = 1;
            eid = m_numStaticTasks;
        }
        else
        {
            sid = m_numStaticTasks + 1;
            eid = m_numStaticTasks + m_numDynamicTasks;
        }
        
        for( int i = sid; i <= eid; i++ )
        {
            mkidsTaskPrefTuple tp = (mkidsTaskPrefTuple)agentHash.get( String.valueOf( i ) );

            log( 2, "mkidsScorer::readGameParam: task pref (agent/id/value/deadline/r1/r2/r3/r4/task_dep): " + agent + "/" +
                                     tp.getTaskID() + "/" +
                                     tp.getValue() + "/" + tp.getDeadline() + "/" +
                                     tp.getRequiredResources( 1 ) + "/" + tp.getRequiredResources( 2 ) + "/" + tp.getRequiredResources( 3 ) + "/" +
                                     tp.getRequiredResources( 4 ) + "/" + tp.getRequiredTask() );
        }
        
        return 0;
    }

    /**
     * Ignores the element and reports success.
     */
    protected int readTrans( Element em )
    {
        return 0;
    }

    /**
     * Scores one past game. The single argument is the game number, used to build paths relative
     * to the parent of the working directory. The HTML page is generated even when generateScore
     * returns -1.
     */
    public static void main( String[] args )
    {
        if( args.length != 1 )
        {
            System.out.println( "usage: ab3d.games.mkids.mkidsScorer <game number>" );
            System.exit( 0 );
        }

        mkidsScorer scorer = new mkidsScorer( Integer.parseInt( args[0] ) );
        String strDir = "../";
        String logFilename = strDir + "past_games/" + args[0] + "/ab3d.log";
        String xmlFilename = strDir + "past_games/" + args[0] + "/alloc.xml";
        String xslFilename = "../game_data/games/mkids/mkids.xsl";
        String htmlFilename = strDir + "past_games/" + args[0] + "/" + args[0] + ".html";

        try
        {
            Log log = new Log( 3, "./", "scorer_%.log", true );
            log.setEcho( true );
            scorer.setLog( log );
        }
        catch( IOException e )
        {
            System.out.println( "error allocating log object" );
            System.exit( 1 );
        }

        scorer.generateScore( logFilename, xmlFilename );

        scorer.generateHtmlPage( xmlFilename, xslFilename, htmlFilename );
     }
     
    /**
     * Serializes an element on one line, with whitespace trimmed and no declaration, for use in
     * log messages; returns null if serialization fails. The buffer is shared between calls, so
     * toString copies the text out before the next call clears it.
     */
    protected String elementToString( Element elem )
    {
        if( m_stringWriter == null )
        {
            m_stringWriter = new StringWriter();
            m_printWriter = new PrintWriter( m_stringWriter );
        }
        
        try
        {
            if( m_serializer == null )
                m_serializer = new XMLOutputter();

            m_serializer.setNewlines( false );
            m_serializer.setOmitDeclaration( true );
            m_serializer.setOmitEncoding( true );
            m_serializer.setTrimAllWhite( true );

            // drop the text of earlier calls so only this element is returned
            m_stringWriter.getBuffer().setLength( 0 );

            m_serializer.output( elem, m_printWriter );
        }
        catch( IOException e )
        {
            e.printStackTrace();
            return null;
        }
        
        return m_stringWriter.toString();
    }
    
}
