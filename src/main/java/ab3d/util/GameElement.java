/*
 * Holds one scheduled game's file, players, start and end times and id, and renders them as a
 * nextGame XML message.
 */
package ab3d.util;

public class GameElement
{
  private String m_gameFile;
  private String m_players;
  private TimeStamp m_startTime;
  private TimeStamp m_endTime;
  private int m_gameID;

  public GameElement(String gameFile, String players, TimeStamp startTime, TimeStamp endTime, int gameID)
  {
    m_gameFile = gameFile;
    m_players = players;
    m_startTime = startTime;
    m_endTime = endTime;
    m_gameID = gameID;
  }

  /**
   * Same as the full constructor but records no end time, so m_endTime keeps its default of null.
   */
  public GameElement(String gameFile, String players, TimeStamp startTime, int gameID)
  {
    m_gameFile = gameFile;
    m_players = players;
    m_startTime = startTime;
    m_gameID = gameID;  
  }

  public long getStartTime()
  {
    return(m_startTime.longValue());
  }

  public long getEndTime()
  {
    return(m_endTime.longValue());
  }

  public String getPlayers()
  {
    return(m_players);
  }

  /**
   * Builds the message by concatenating tags, writing each time as its long value and a fixed
   * commandStatus of 0.
   */
  public String toXMLString()
  {
    String s =
      "<nextGame>" + 
      "<gameFile>" + m_gameFile + "</gameFile>" +
      "<players>" + m_players + "</players>" +
      "<startTime>" + m_startTime.longValue() + "</startTime>" +
      "<endTime>" + m_endTime.longValue() + "</endTime>" +
      "<gameID>" + String.valueOf(m_gameID) + "</gameID>" +
      "<commandStatus>0</commandStatus>" +
      "</nextGame>";

    return(s);
  }
}
