package ab3d.systemmanager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Keeps track of used game IDs.
 */
public class GameID {
  private int m_id;// last game ID used
  private String m_fName;// file name in which the last game ID is stored

  /**
   * Constructor, last game ID is read from fName.
   * @param fName - file to which the highest game ID is written.
   */
  public GameID(String fName) throws IOException {
    synchronized (this) {
      m_fName = fName;
      // first, read previous game id
      BufferedReader in = new BufferedReader(new FileReader(m_fName));
      try {
        // read ID from file
        String line = in.readLine();
        m_id = Integer.parseInt(line.trim());
      } finally {
        in.close();
      }
    }
  }

  /**
   * Generate a new game ID.
   */
  public int nextID() throws IOException {
    synchronized (this) {
      FileWriter fw = new FileWriter(m_fName);
      PrintWriter out = new PrintWriter(fw);
      m_id++;// increment ID
      // write last ID to file
      out.print(m_id+"\n");
      out.close();
      return m_id;
    }
  }

  /**
   * Return the current (i.e., last) game ID.
   */
  public int getID() {
    synchronized (this) {
      return m_id;
    }
  }
}
