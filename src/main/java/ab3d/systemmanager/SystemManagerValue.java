/*
 * Parses a <values> XML message holding a <name> and a <value> child into a name/value pair. The
 * constructor calls init, which builds a JDOM document from the string, checks that the root
 * element is named values, and reads both children as trimmed text. Every failure, whether a parse
 * error, a wrong root name or a missing child, surfaces as an IOException with no message, and
 * some are logged through SystemManager.log first. An object that is constructed therefore has
 * both fields set from the message.
 */
package ab3d.systemmanager;

import java.io.CharArrayReader;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class SystemManagerValue
{
    /**
     * name
     */
    private String m_name = "";

    /**
     * value
     */
    private String m_value = "";

    /**
     *  Create value object from its xml representation
     *  the values xml message should include the following elements:
     *    <name> 
     *    <value> 
     *  @param xml xml used to create object
     */
    public SystemManagerValue(String xml) throws IOException
    {
        init(xml);
    }

    /**
     *  initialize object values
     *  @param line line containing values message
     */
    private void init(String line) throws IOException
    {
        try
        {
            // convert value message to DOM

            Element root = null;
            
            try
            {
                SAXBuilder xmlIn = new SAXBuilder();
                // do not resolve external entities
                xmlIn.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlIn.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // A JDOM parse error is not an IOException, so it skips the inner catch and is
                // converted by the outer one.
                Document doc = xmlIn.build(new CharArrayReader(line.toCharArray()));
                root = doc.getRootElement();
            }
            catch (IOException ie)
            {
                //abort add
    
                throw(new Exception());
            }

            String opcode = root.getName();

            if (opcode == null)
            {
                SystemManager.log(1, "sm", "SystemManagerValue::init: no opcode in message, not listenered: " + 
                                  line);
                throw(new Exception());
            }
            else if (opcode.equals("values") == false)
            {
                
                SystemManager.log(1, "sm", "SystemManagerValue::init: no value opcode in string: " + 
                                  opcode + ", " + line);
                                
                throw(new Exception());
            }
            

            // pick out name and value

            m_name = root.getChildTextTrim("name");

            // getChildTextTrim returns null only when the child element is missing; an empty
            // <name/> gives an empty string and is accepted.
            if (m_name == null) 
            {
                SystemManager.log(1, "sm", "SystemManagerValue::init: no name element in string: " + 
                                  line);
                throw(new Exception());
            }

            m_value = root.getChildTextTrim("value");

            if (m_value == null) 
            {
                SystemManager.log(1, "sm", "SystemManagerValue::init: no value element in string: " + 
                                  line);
                throw(new Exception());
            }
        }
        catch (Exception e)
        {
            // The outer catch also converts exceptions thrown from SystemManager.log, for example
            // when the system manager log has not been created yet.
            throw(new IOException());
        }
    }

    public void print()
    {
    }

    public String getName()
    {
        return m_name;
    }

    public String getValue()
    {
        return m_value;
    }

    public void setName(String n)
    {
        m_name = n;
    }

    public void setValue(String v)
    {
        m_value = v;
    }
}
