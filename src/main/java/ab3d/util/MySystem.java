package ab3d.util;

import java.io.File;

/** Small system helpers. */
public class MySystem
{
    /** Does the file or folder exist? A null path does not. */
    public static boolean exists(String path)
    {
        return path != null && new File(path).exists();
    }

    /** Create one folder; false if it could not be made (or already exists). */
    public static boolean createDir(String path)
    {
        return new File(path).mkdir();
    }

    /** Sleep the given number of seconds. */
    public static void sleep(int seconds)
    {
        try {
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Make one message one line of a '|'-separated log: line breaks go and a '|' becomes its
     * character reference, so the line still parses as the same XML.
     */
    public static String cleanXMLStr(String s)
    {
        return s.replace("\r", "").replace("\n", "").replace("|", "&#124;");
    }
}
