package ab3d.systemmanager;

/** A game-data log that SystemCacheLog writes every cached message to. */
public interface CustomLog
{
    void open(String logDir);

    boolean isOpen();

    void close();

    void write(String xmlMsg);

    void setAdditionalParams(String s);
}
