/*
 * Keeps GameElement entries in a SortVector ordered by GameElementCompare, which compares start
 * times, and reads them back as XML strings or times. Each addElement sorts the vector again, so
 * index 0 is expected to hold the earliest start. peekHeadPriority and getAndRemoveHead both work
 * on that index.
 */
package ab3d.util;

import java.util.ArrayList;
import java.util.Enumeration;

/**
   Holds the game schedule, sorted by start time.
 */
public class SortedVector
{

    public SortedVector()
    {
       m_sv = new SortVector( new GameElementCompare() );
    }

    public void addElement( GameElement ge )
    {
       m_sv.addElement( ge ); 
       m_sv.sort();
    }

    public int size()
    {
       return m_sv.size();
    
    }

    // get the start time of the head element (if any)
    // If no elements on queue, return 1

    public long peekHeadPriority()
    {
      // An empty schedule reports 1 instead of a real start time.
      if( size() == 0 )
        return 1L;
      GameElement el = (GameElement)m_sv.elementAt(0);
      return el.getStartTime();
    }

    public String getAndRemoveHead()
    {
      String s;
      GameElement el = (GameElement)m_sv.elementAt(0);
      s = el.toXMLString();
      m_sv.removeElementAt(0);

      return s;
    }

    /**
     * Finds the first element whose colon-separated players string contains id as a whole token,
     * checking the start, the end and the middle separately. For players "3:17:5" and id 17, the
     * middle test finds ":17:". For id 1 against "11:2", none of the three tests match, so partial
     * numbers are not confused. Returns null when no element matches.
     */
    public String agentsNextGame( int id )
    {
    String players;
    Enumeration e = m_sv.elements();
    while( e.hasMoreElements() ) {
      GameElement el = (GameElement) e.nextElement(); 
      players = el.getPlayers();
      String tok = String.valueOf(id);
      if( players.startsWith(tok + ":") )
        return el.toXMLString();
      if( players.endsWith( ":" + tok) )
       return el.toXMLString();
      if( players.lastIndexOf(":" + tok + ":") != -1 )
       return el.toXMLString();

    }
    return null;
  }

    void print()
    {
      Enumeration e = m_sv.elements();
      while( e.hasMoreElements() ) {
        GameElement el = (GameElement) e.nextElement();
        String xmlStr = el.toXMLString();
        System.out.println( xmlStr );
       
      }


    }

   public String formatRaw()
   {
      String reply = "";

      Enumeration e = m_sv.elements();
      while( e.hasMoreElements() ) {
        GameElement el = (GameElement) e.nextElement();
        String xmlStr = el.toXMLString();
        reply += xmlStr;
       
      }
     return reply;
   }

   // return an array of start and end times.
   // start/end1, start/end2,...

   public ArrayList getStartEndTime()
   {
    // Adds two entries per element, start then end, so the list is twice the element count and
    // element k's times sit at 2k and 2k+1.
    ArrayList listRet = new ArrayList();
    Enumeration e = m_sv.elements();
    while( e.hasMoreElements() ) {
        GameElement el = (GameElement) e.nextElement();
        long st = el.getStartTime();
        long et = el.getEndTime();
        listRet.add( new Long(st) );
        listRet.add( new Long(et) );
    }
    return listRet;
  } 


    private SortVector m_sv = null;
    private Log m_log = null;

     // orders game elements by start time
     static class GameElementCompare implements Compare {
       public boolean lessThan(Object e1, Object e2) {
         GameElement l = (GameElement)e1;
         GameElement r = (GameElement)e2;
         return l.getStartTime() < r.getStartTime(); 
        }

        public boolean lessThanOrEqual(Object e1, Object e2) {
         GameElement l = (GameElement)e1;
         GameElement r = (GameElement)e2;
         return l.getStartTime() <= r.getStartTime();     
        }

     }

  }
