package ab3d.util;

import java.io.IOException;

/************************************************************************** \n
 * Holds the various holders for information that otherwise might be global in the Java sense\n
 **************************************************************************
 */

public final class AB3DGlobFactory     
{
    //==================================================================
    // VARIABLES
    //==================================================================

    /**
     * The type of dispensers
      */
    public static final int CONFIG         = 1;
    /**
     * Any type other than CONFIG or COMMAND_STATUS is ignored by init. It gives null from get,
     * does nothing in print and reports false from isAllocated.
     */
    public static final int COMMAND_STATUS = 2;

    /**
     * The properties dispensers
     */
    private static AB3DProperties m_configProperties;
    private static AB3DProperties m_commandStatusProperties;

    /**
     * Static initializer - the first call to init() for a type
     * creates the object of that type
     */
    static
    {
        m_configProperties       = null;
        m_commandStatusProperties= null;
    }

    //==================================================================
    // METHODS
    //==================================================================

    /**
     * Initialize the factory for a given type
     *
     * @param type the type of the factory - currently only factory type
     *             defined is AB3DProperties
     * @exception IOException something really bad must have occurred
     *                        to throw this.
     */
    public static void init(int type, String fName) throws IOException
    {
        // Only the first call for a type reads a file. Later calls keep the first contents and
        // read nothing, whatever file name they pass.
        if (type == CONFIG)
        {
            if (m_configProperties == null)
                m_configProperties      = new AB3DProperties(fName);
        }
        else if (type == COMMAND_STATUS)
        {
            if (m_commandStatusProperties == null)
                m_commandStatusProperties = new AB3DProperties(fName);
        }

    }

    /**
     * get a string - if value is not currently set for this
     * key, or the type is not allocated, return null
     *
     * @param type the type of properties to retrieve
     * @param key the key to search for
     * @return either the value for key or null
     */
    public static String get(int type, String key)
    {
        // Null here means one of three things: an unknown type, a type not yet loaded, or an
        // absent key. Callers cannot tell which.
        if (type == CONFIG)
        {
            if (m_configProperties != null)
                return m_configProperties.get(key);
            return null;
        }
        else if (type == COMMAND_STATUS)
        {
            if (m_commandStatusProperties != null)
                return m_commandStatusProperties.get(key);
            return null;
        }

        return null;
    }

    /**
     * Print properties - do not use this in anything but debugging
     */
    public static void print(int type, Log log)
    {
        // When the type is loaded, a null log falls back to stdout. When it is not loaded, log
        // must be non-null.
        if (type == CONFIG)
        {
            if (m_configProperties != null)
                m_configProperties.print(log);
            else
                log.log(1, AB3DConsts.SYS_MAN, "AB3DGlobFactory::print: config obj not instantiated");

        }
        else if (type == COMMAND_STATUS)
        {
            if (m_commandStatusProperties != null)
                m_commandStatusProperties.print(log);
            else
                log.log(1, AB3DConsts.SYS_MAN, "AB3DGlobFactory::print: command status obj not instantiated");

        }
    }

    /**
     * Tell us if this obj is allocated
     *
     * @param type the object type to query status of
     * @return true allocated, false not
     */
    public static boolean isAllocated(int type)
    {
        if (type == CONFIG)
        {
            if (m_configProperties != null)
                return true;
            return false;
        }
        else if (type == COMMAND_STATUS)
        {
            if (m_commandStatusProperties != null)
                return true;
            return false;
        }
        else
            return false;
    }
}
