package ab3d.systemmanager;

import java.io.IOException;
import java.util.HashMap;

public class SystemManagerValues
{
    /**
     *  Map of values by name
     */
    private HashMap m_values = new HashMap();

    /**
     * Create system manager properties object
     */
    SystemManagerValues()
    {
    }

    /**
     * Add a system manager property to the object
     * @param xml values message describing the property
     */
    public boolean add(String xml)
    {
        try
        {
            SystemManagerValue smv = new SystemManagerValue(xml);
            
            String name = smv.getName();


            // Adding a second value with the same name replaces the first; the last one wins.
            m_values.put(name, smv);

            return true;
        }
        catch (IOException ex)
        {
            SystemManager.log(1, "sm", "problem adding entry to listeners " + ex);
        }

        return false;
    }

    /**
     * Get the value stored under a name
     * @param name name to look up
     */
    public String getValue(String name)
    {
        // Only names that were added may be looked up. An unknown name leaves v null, so getValue
        // throws NullPointerException.
        SystemManagerValue v = (SystemManagerValue)m_values.get(name);

        return v.getValue();
    }
}
