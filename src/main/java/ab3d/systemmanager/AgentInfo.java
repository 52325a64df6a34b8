/*
 * Holds an agent's type, name, user name and password, set only by the constructor. printToLog
 * writes them at level 2 under "gc" with the password masked, and does nothing for a null log.
 */
package ab3d.systemmanager;

import ab3d.util.Log;

class AgentInfo {
	private String impType;
	private String impName;
	private String userName;
	private String password;
	
	public AgentInfo(String type, String name, String userId, String pwd) {
		impType = type;
		impName = name;
		userName = userId;
		password = pwd;
	}
	
	public String getImpType() { return impType; }
	public String getImpName() { return impName; }
	public String getUserName() { return userName; }
	public String getPassword() { return password; }
	public void printToLog(Log log) {
		if (log != null)
			log.log(2, "gc", "AgentInfo::printToLog: " + impType + "/" + impName + "/" + userName + "/" + "********");
	}

}
