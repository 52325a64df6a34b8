package ab3d.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/************************************************************************** \n
 * This class provides reading of the properties file. \n
 * The properties file used here is in the format used by java.util.Properties,\n
 * key value\n
 **************************************************************************
 */

public class AB3DProperties    {

    //==================================================================
    // VARIABLES
    //==================================================================

    private Properties m_properties;           /**< key value pairs of properties */

    //==================================================================
    // CONSTRUCTORS
    //==================================================================

    /**
     * Constructor.
     *
     * @param fileName properties file to open
     * @exception IOException basic read/open error
     */
    AB3DProperties(String fileName) throws  IOException
    {
       // Package-private, so code outside ab3d.util cannot build this and gets properties through
       // AB3DGlobFactory.
       init(fileName);
    }

    //==================================================================
    // METHODS
    //==================================================================

    /**
     * Read in the properties.
     *
     * @param fName properties file to open
     * @exception IOException basic read/open error
     */
    public void init(String fName) throws  IOException
    {
       // Earlier values are dropped before the file is opened, so a failed reload leaves an empty
       // set rather than the old one.
       m_properties = new Properties();
       // If the file cannot be opened, the exception comes from here, before the try, so there is
       // no stream to close.
       InputStream is = new BufferedInputStream(new FileInputStream(fName));
       try
       {
          m_properties.load(is);
       }
       finally
       {
          // Runs even when load throws, so the file handle is released on a malformed file.
          is.close();
       }
    }

    /**
     * get a string - if value is not currently set for this
     * key, return null
     *
     * @param key the key to search for
     * @return either the value for key or null
     */
    public String get(String key)
    {
        return m_properties.getProperty(key);
    }

    /**
     * Print properties - do not use this in anything but debugging - without a log
     * it will dump to stdout
     */
    public void print(Log log)
    {
        if (log != null)
            log.log(1, AB3DConsts.SYS_MAN, "Properties::print" + m_properties);
        else
            System.out.println("Properties::print" + m_properties);
    }

}
