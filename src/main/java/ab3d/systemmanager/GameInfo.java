package ab3d.systemmanager;

/**
 * Hold information about a game.
 */
class GameInfo {
  private int m_id;// the game ID
  private long m_startTime;// start time in ms
  private long m_endTime;// end time in ms
  private boolean m_running;// true if the game is running
  private String m_gameFile;// game file for running the game

  public GameInfo() {
    reset();
  }

  public void reset() {
    m_id = -1;
    m_startTime = -1L;
    m_endTime = -1L;
    m_running = false;
    m_gameFile = "";
  }

  public int getID() { return m_id; }
  public long getStartTime() { return m_startTime; }
  public long getEndTime() { return m_endTime; }
  public boolean getRunning() { return m_running; }
  public String getGameFile() { return m_gameFile; }

  public void setID(int n) { m_id = n; }
  public void setStartTime(long t) { m_startTime = t; }
  public void setEndTime(long t) { m_endTime = t; }
  public void setType(String gf) { m_gameFile = gf; }
  public void setRunning(boolean r) { m_running = r; }

  public String toString() {
    String s = "<gameInfo><id>"+m_id+"</id>"+"<startTime>"+m_startTime+"</startTime>"+
                "<endTime>"+m_endTime+"</endTime>"+"<running>"+m_running+"</running>"+
                "<gameFile>"+m_gameFile+"</gameFile></gameInfo>";
    return s;
  }
}
