package ab3d.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * The log file shared by every thread of a program. A line is written only when its level is
 * at most the level given at creation (1 error, 2 normal, 3 verbose); each line is
 * time|level|module|message. A '%' in the file name stands for a part that makes the name unique.
 */
public class Log
{
    private int m_level;
    private String m_dir;
    private String m_file;
    private PrintWriter m_out;
    private boolean m_echo = false;

    /**
     * Open dir/file, truncating it when overwrite is true and appending otherwise.
     */
    public Log(int level, String dir, String file, boolean overwrite) throws IOException
    {
        m_level = level;
        m_dir = dir;
        m_file = file;
        if (file.indexOf('%') != -1) {
            long n = System.currentTimeMillis();
            while (new File(dir, file.replace("%", String.valueOf(n))).exists())
                n++;
            m_file = file.replace("%", String.valueOf(n));
        }
        m_out = new PrintWriter(new FileWriter(new File(dir, m_file), !overwrite));
    }

    public synchronized boolean shouldLog(int level)
    {
        return level <= m_level;
    }

    /** Also copy every line to stdout. */
    public synchronized void setEcho(boolean echo)
    {
        m_echo = echo;
    }

    public synchronized void log(int level, String module, String msg)
    {
        write(level, level + "|" + module + "|" + msg);
    }

    public synchronized void log(int level, String msg)
    {
        write(level, level + "|" + msg);
    }

    private void write(int level, String line)
    {
        if (!shouldLog(level))
            return;
        line = new Date().getTime() + "|" + line;
        m_out.println(line);
        m_out.flush();
        if (m_echo)
            System.out.println(line);
    }

    /**
     * Set the current log aside as file.gameID in the same folder and go on in a fresh file.
     * @return the bare name of the saved file, "" on failure
     */
    public synchronized String saveLog(int gameID)
    {
        String name = m_file + "." + gameID;
        if (new File(m_dir, name).exists())
            name = name + "_" + new Date().getTime();
        m_out.close();
        boolean moved = new File(m_dir, m_file).renameTo(new File(m_dir, name));
        try {
            m_out = new PrintWriter(new FileWriter(new File(m_dir, m_file), !moved));
        } catch (IOException e) {
            m_out = new PrintWriter(System.out);
            return "";
        }
        return moved ? name : "";
    }

    public static String stackTraceToString(Exception e)
    {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
