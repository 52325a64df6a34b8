package ab3d.systemmanager;

import java.io.IOException;
import java.util.Vector;

/** The SystemCacheLog class writes the game log to the registered custom logs. */
public class SystemCacheLog {

    // Log dir
    private String m_logDir;

    // Custom log
    private Vector m_customLog;


	/** 
	 * Create the SystemCacheLog object but do not open log files.
	 * gameDir must specify where to send the log files.
	 */
    SystemCacheLog(String gameDir) throws IOException {
        // Logs are not opened here; openLogs does that. Nothing in the body throws IOException.
        m_logDir = gameDir;
        m_customLog = new Vector();
    }
    
    /** Set a custom log */
    public void setCustomLog(CustomLog l) {
        // Duplicates are not checked, so adding a log twice writes every message to it twice.
        m_customLog.add(l);
    }

    /** Write data to the custom log. */
    public void writeCustom(String data) {
        // Each message goes to every registered log in registration order. A closed SicsLog
        // ignores it.
        for (int i = 0; i < m_customLog.size(); i++) {
            CustomLog obj = (CustomLog)m_customLog.elementAt(i);
            obj.write(data);
        }
    }    

    /** Open the custom logs. */
    public void openLogs() {
        for (int i = 0; i < m_customLog.size(); i++) {
            CustomLog obj = (CustomLog)m_customLog.elementAt(i);
            // Logs that are already open are left alone, so calling this again does not reopen
            // them.
            if (!obj.isOpen()) obj.open(m_logDir);
        }
    }    

    /** Close the logs. */
    public void closeLogs() {
        for (int i = 0; i < m_customLog.size(); i++) {
            CustomLog obj = (CustomLog)m_customLog.elementAt(i);
            if (obj.isOpen()) obj.close();
        }
    }    

	/** Write the parameter to the custom logs.
	 * @param data is written to the log stream.
	 */
	public void writeToLog(String data) {
        writeCustom(data);
    }

    /** Set the parameters that have to be manually set. */
    public void setAdditionalParams(String data) {
        // Must be set before a getGameParams message reaches SicsLog, which reads gameID and
        // agentID from it.
        for (int i = 0; i < m_customLog.size(); i++) {
            CustomLog obj = (CustomLog)m_customLog.elementAt(i);
            obj.setAdditionalParams(data);
        }
    }


}
