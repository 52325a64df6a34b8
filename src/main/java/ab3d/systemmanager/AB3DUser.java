/*
 * Parses one XML user record into fields; its root must be ab3dUser, with name, password, email,
 * id and createTime children. toXMLString writes the fields back out. Each parse or validation
 * failure is logged where it is detected and leaves the constructor as a bare IOException, so no
 * half-filled object is returned. Permissions are never read from the record and stay empty.
 */
package ab3d.systemmanager;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.StringReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class AB3DUser {
	
	private String m_name = "";
	private String m_password = "";
	private String m_permissions = "";
	private String m_email = "";
	private int m_id = -1;
	private long m_createTime;

	public AB3DUser(String line) throws IOException {
		init(line);
	}

	public void print() {
		SystemManager.log(2, "sm", "name: '" + m_name + "'");
		SystemManager.log(2, "sm", "password: '********'");
		SystemManager.log(2, "sm", "permissions: '" + m_permissions + "'");
		SystemManager.log(2, "sm", "id: '" + m_id + "'");
		SystemManager.log(2, "sm", "email: '" + m_email + "'");
		SystemManager.log(2, "sm", "createTime: '" + m_createTime + "'");
	}

	private void init(String line) throws IOException {
		try {
			// validate the xml command received
			SAXBuilder builder = new SAXBuilder();
			// External entities resolve to empty input, so a DOCTYPE in the line never causes
			// anything outside the string to be read.
			builder.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document doc = builder.build(new CharArrayReader(line.toCharArray()));
			Element rootElement = doc.getRootElement();
			// enforce the presence of the name, password, email, id and createTime fields
			String opcode = rootElement.getName();
			if (opcode==null) {
				SystemManager.log(1, "sm", "AB3DUser::init: no opcode in message, not processed: " + line);
				// These plain Exceptions are caught below and turned into IOException; the logged
				// line is the only record of which check failed.
				throw new Exception();
			} else if (!opcode.equals("ab3dUser")) {
				SystemManager.log(2, "sm", "AB3DUser::init: no ab3dPref opcode in string: " + line);
				throw new Exception();
			} 
			// extract the user fields
			m_name = rootElement.getChildTextTrim("name");
			// getChildTextTrim gives null only for a missing child; an empty <name/> yields "" and
			// passes this check.
			if (m_name == null) {
				SystemManager.log(2, "sm", "AB3DUser::init: no name element in string: " + line);
				throw new Exception();
			}
			m_password = rootElement.getChildTextTrim("password");
			if (m_password == null) {
				SystemManager.log(2, "sm", "AB3DUser::init: no password element in string: " + line);
				throw new Exception();
			}
			m_email = rootElement.getChildTextTrim("email");
			if (m_email == null) {
				SystemManager.log(2, "sm", "AB3DUser::init: no email element in string: " + line);
				throw new Exception();
			}
			String id = rootElement.getChildTextTrim("id");
			if (id == null) {
				SystemManager.log(2, "sm", "AB3DUser::init: no id element in string: " + line);
				throw new Exception();
			}
			// A non-numeric id, such as "x7", throws NumberFormatException, which the catch also
			// converts to IOException; the same holds for createTime below.
			m_id = Integer.parseInt(id.trim());
			id = rootElement.getChildTextTrim("createTime");
			if (id == null) {
				SystemManager.log(2, "sm", "AB3DUser::init: no createTime element in string: " + line);
				throw new Exception();
			}
			m_createTime = Long.parseLong(id.trim());
			// everything OK
		} catch (Exception e) {
			throw new IOException();
		}
	}

	public String getName() {
		return m_name;
	}

	public String getPassword() {
		return m_password;
	}

	public String getPermissions() {
		return m_permissions;
	}

	public String getEmail() {
		return m_email;
	}

	public int getUserID() {
		return m_id;
	}

	/**
	 * Text fields are escaped and numbers written raw. The result has no ab3dUser root and no
	 * permissions, so callers must wrap it; e.g. createTime 10 and id 3 end the string with
	 * "<createTime>10</createTime><id>3</id>".
	 */
	public String toXMLString() {
		String xmlStr = "<name>" + ScheduleGame.escapeXml(m_name) + "</name>";
		xmlStr += "<password>" + ScheduleGame.escapeXml(m_password) + "</password>";
		xmlStr += "<email>" + ScheduleGame.escapeXml(m_email) + "</email>";
		xmlStr += "<createTime>" + m_createTime + "</createTime>";
		xmlStr += "<id>" + m_id + "</id>";
		return xmlStr;
	}

	
}
