/*
 * Appends timestamped lines to ab3d.log in a given directory. open creates the file, replacing any
 * earlier contents, and sets the open flag. write does nothing until then; otherwise it escapes
 * XML reserved characters and prefixes the time in seconds with a "|" delimiter. close clears the
 * flag so later writes are skipped.
 */
package ab3d.systemmanager;

import ab3d.util.MySystem;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class AB3DLog implements CustomLog {
	
	private PrintWriter m_log;
	private static final String DELIM = "|";
   private boolean m_logOpen = false;
	private String m_additionalParams;

   public void open(String logDir) {  
		// form the file name, open the file
		String fName = logDir + "/ab3d.log";
		try {
         FileWriter fw = new FileWriter(fName);
         m_log = new PrintWriter(fw);
         m_logOpen = true;
      } catch (IOException e) {
         // On failure the error goes to the system log and the flag stays false, so writes are
         // skipped.
         SystemManager.log(2, "sm", "AB3DLog::open: error opening log file: " + fName);
			m_logOpen = false;
      }
      return;
   }

	public void setAdditionalParams(String s) {
		m_additionalParams = s;
	}

   public boolean isOpen() {
      return m_logOpen;
   }
      
   public void close() {
      m_log.close();
      m_logOpen = false;
   }

	// extracts value between element tags
	private String getValue(String msg, String element) {
		int pos1, pos2;
		pos1 = msg.indexOf("<" + element + ">");
		pos2 = msg.indexOf("</" + element + ">");
		if ((pos1==-1) || (pos2==-1)) 
			return "";
		else
			return msg.substring(pos1 + element.length() + 2, pos2);
	}

	private int getFinalValPos(String msg, String element) {
		String s;
		s = "</" + element + ">";
		int pos = msg.indexOf(s);
		if (pos == -1)
			return -1;
		return pos + s.length();
	}
		
	// write the cleaned message to the log, prefixed with a timestamp in seconds
	public void write(String xmlMsg) {
		if (!m_logOpen)
			return;
		// replace XML reserved characters with strings
		xmlMsg = MySystem.cleanXMLStr(xmlMsg);
		Date now = new Date();	
		// Integer division truncates milliseconds to seconds, e.g. 1234567 ms becomes 1234;
		// flushing each line puts it in the file without waiting for close.
		m_log.println(now.getTime()/1000 + DELIM + xmlMsg);
		m_log.flush();
   }
	
}
