package ab3d.systemmanager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AB3DUsers {
	
	private HashMap m_user;
	private static String m_fName;

	public AB3DUsers(String fName) throws IOException {
		m_user = new HashMap();
		m_fName = fName;
	}

	public void print() {
		Set mappings = m_user.entrySet();
		Iterator i = mappings.iterator();
		while (i.hasNext()) {
			Map.Entry me = (Map.Entry)i.next();
			AB3DUser u = (AB3DUser)me.getValue();
			u.print();
		}
	}

	// should be done only once for an AB3DUsers object
	public void init() throws IOException {
		// read in user info from a text file: one xml-structured user per line
		BufferedReader in = new BufferedReader(new FileReader(m_fName));
		String line="";
		while ((line = in.readLine()) != null) {
			// check for empty lines or comments
			if (!(line.equals("") || line.substring(0,1).equals("#")))
				addUser(line, false);
		}
		in.close();
	}

	public int numUsers() {
		return m_user.size();
	}

	// the first parameter is the xml-structured string; the second
	// parameter should be true if the line should also be appended
	// to the users file
	public boolean addUser(String line, boolean updateFile) throws IOException {
		AB3DUser user = new AB3DUser(line);
		String name = user.getName();
		// if the user already exists, return false
		if (m_user.containsKey(name)) 
			return false;
		m_user.put(name, user);
		if (updateFile)
			appendToFile(line);
		return true;
	}

	public AB3DUser getUser(String name) {
		return (AB3DUser)m_user.get(name);
	}

	public String getPassword(String name) {
		AB3DUser user = (AB3DUser)m_user.get(name);
		if (user == null)
			return null;
		return user.getPassword();
	}

	public String getPermissions(String name) {
		AB3DUser user = (AB3DUser)m_user.get(name);
		if (user == null)
			return null;
		return user.getPermissions();
	}

	public int getUserID(String name) {
		AB3DUser user = (AB3DUser)m_user.get(name);
		if (user == null)
			return -1;
		return user.getUserID();
	}

	public String getUserName(int id) {
		Set mappings = m_user.entrySet();
		Iterator i = mappings.iterator();
		while (i.hasNext()) {
			Map.Entry me = (Map.Entry)i.next();
			AB3DUser u = (AB3DUser)me.getValue();
			if (u.getUserID() == id)
				return u.getName();
		}
		return "unknown-agent";
	}
		

	public boolean userExists(String user) {
		return m_user.containsKey(user);
	}

	// returns -1 if the user ID hasn't been initialized
	public int nextID() {
		int id = maxID();
		if (id == -1)
			return id;
		return id + 1;
	}
	
	public int maxID() {
		int max = -1;
		Set mappings = m_user.entrySet();
		Iterator i = mappings.iterator();
		while (i.hasNext()) {
			Map.Entry me = (Map.Entry)i.next();
			AB3DUser u = (AB3DUser)me.getValue();
			if (u.getUserID() > max)
				max = u.getUserID();
		}
		return max;
	}

	/**
		Returns -1 if agent not found
	*/
	public Integer getUserIDObj(String name) {
		int id = -1;
		AB3DUser user = (AB3DUser)m_user.get(name);
		if (user == null)
			id = -1;
		else 
			id = user.getUserID();
		return new Integer(id);
	}

	public void toFile() throws IOException {
		FileWriter fw = new FileWriter(m_fName);
		PrintWriter out = new PrintWriter(fw);
		Set mappings = m_user.entrySet();
		Iterator i = mappings.iterator();
		while (i.hasNext()) {
			Map.Entry me = (Map.Entry)i.next();
			AB3DUser u = (AB3DUser)me.getValue();
			String xmlStr = "<ab3dUser>";
			xmlStr += u.toXMLString();
			xmlStr += "</ab3dUser>";
			out.print(xmlStr + "\n");
		}
		out.close();
	}


	public void appendToFile(String line) throws IOException {
		BufferedWriter out = new BufferedWriter(new FileWriter(m_fName, true));
		out.write(line + "\n");
		out.close();
	}



}
