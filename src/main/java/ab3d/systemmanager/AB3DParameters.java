package ab3d.systemmanager;

import ab3d.util.AB3DConsts;

import java.io.CharArrayReader;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
	This class is used to store a set of parameters received
	from an agent. Selected AB3D specific parameters, identified
	by the particular instance of this class, are stored. 
	The purpose of this class is to 
	(1) verify that all necessary parameters are present in the command
	(2) verify the received command's format and ability to be parsed
	(3) store selected parameters for later use
*/

public class AB3DParameters {

	private Hashtable m_parms;
	/** the keys whose values are elements written out as XML, not text */
	private HashSet m_markup = new HashSet();
	private boolean m_allPresent;
	private boolean m_classOK;
	private String m_missingElement;
	private SAXBuilder m_builder;

	public AB3DParameters() throws Exception {
		m_parms = new Hashtable();
		reset();
	}

	public String getMissingElement() {
		synchronized(m_missingElement) {
			return m_missingElement;
		}
	}

	/**
		In order to use this method the xmlmsg must have already
		been parsed and successfully built into a jdom doc
	*/
	public void parse(Element rootElement, String[] el) {
		synchronized(this) {
			String s;
			reset();
			// get elements identified by 'el'
			for (int i=0; i<el.length; i++) {
				Element e = rootElement.getChild(el[i]);
				// if there are children, output the element as if it were a
				// string (works with getValue()).
				if ((e != null) && (e.getChildren().size() > 0)) {
					XMLOutputter xmlo = new XMLOutputter();
					m_parms.put(el[i], xmlo.outputString(e));
					m_markup.add(el[i]);
				} else
					// if e is null then the jdom package couldn't find the element, 
					// or no children, so let's try the string method
					if (((e!=null) && ((s = e.getTextTrim())!= null))) 
						// put the parameter in the hash table
						m_parms.put(el[i], s);
					else {
						if (m_allPresent) {
							m_allPresent = false;
							m_missingElement = el[i];
						}
					}	
			}
			m_classOK = true;
		}
	}

	/**
		This parse method assumes that the received command is the element to
		store
	*/
	public void parse(String xmlMsg, String[] el, String expectedOpcode) {
		synchronized(this) {
			reset();
			Element rootElement = null;
			// validate the xml command received
			try {
				if (m_builder == null) {
					m_builder = new SAXBuilder();
					m_builder.setEntityResolver(new EntityResolver() {
						public InputSource resolveEntity(String publicId, String systemId) {
							return new InputSource(new StringReader(""));
						}
					});
				}
				Document doc = m_builder.build(new CharArrayReader(xmlMsg.toCharArray()));
				rootElement = doc.getRootElement();
			} catch (Exception e) {
				m_classOK = false;
				return;
			}
			String opcode = rootElement.getName();
			if (opcode == null) {
				m_classOK = false;
				return;
			}
			if (!opcode.equals(expectedOpcode)) {
				m_classOK = false;
				return;
			}
			parse(rootElement, el);
			return;
		}
	}

	private void reset() {
		synchronized(this) {
			m_parms.clear();
			m_markup.clear();
			m_missingElement = "-";
			m_allPresent = true;
			m_classOK = true;
		}
	}

	public boolean allPresent() {
		synchronized(this) {
			return m_allPresent;
		}
	}

		
	public String extractValueStr(String key) {
		synchronized(m_parms) {
			return (String)m_parms.get(key);
		}
	}
	

	public int extractValueInt(String key) {
		String s = "";
		synchronized(m_parms) {
			s = (String)m_parms.get(key);
		}
		if (s==null)
			return(AB3DConsts.XML_VALUE_NOT_FOUND);
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return AB3DConsts.ERROR_CONVERTING_XML_VALUE_TO_INT;
		}
	}
	
	public synchronized long extractValueLong(String key) {
		String s = "";
		synchronized(m_parms) {
			s = (String)m_parms.get(key);
		}
		if (s==null)
			return(AB3DConsts.XML_VALUE_NOT_FOUND);
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return(AB3DConsts.ERROR_CONVERTING_XML_VALUE_TO_LONG);
		}
	}
	
	
	public String extractAgentString() {
		StringBuffer buf = new StringBuffer();
		Set bs = null;
		synchronized (m_parms) {
			bs = m_parms.entrySet();
		}
		Iterator i = bs.iterator();
		while (i.hasNext()) {
			Map.Entry me = (Map.Entry)i.next();
			String key = (String)me.getKey();
			String val = (String)me.getValue();
			buf.append("<");
			buf.append(key);
			buf.append(">");
			// text goes out escaped, as it came in
			buf.append(m_markup.contains(key) ? val : ScheduleGame.escapeXml(val));
			buf.append("</");
			buf.append(key);
			buf.append(">");
		}
		return buf.toString();
	}

	/**
		This method requires the commandStatus as a string
		that is not part of the <agent> subcommand of the
		AB3DServer command received from AB3D
	*/
	public String extractAgentString(String commandStatus) {
		StringBuffer buf = new StringBuffer(extractAgentString());
		buf.append("<commandStatus>");
		buf.append(commandStatus);
		buf.append("</commandStatus>");
		return buf.toString();
	}

	/**
		In order for this method to function properly, a legitimate xml msg must
		first be submitted to the parse() method.

		Returns true if the message received by the parse() method
		was well formed and agrees with the expected parameter list and
		opcode.  
	*/
	public synchronized boolean isClassOK() {
		synchronized(this) {
			return m_classOK;
		}
	}

}
