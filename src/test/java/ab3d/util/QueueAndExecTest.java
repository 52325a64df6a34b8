/*
 * Checks three utilities apart: that closing a Fifo or PriorityQueue releases threads blocked in
 * yank, that Exec's runWait succeeds for a command that ends at once and for one that prints a
 * lot, and that ClientPrefTuple writes ticket preferences back as it read them.
 */
package ab3d.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The queues the auctions run on, the commands exec system agents run as, and tac01 preferences written out. */
public class QueueAndExecTest
{
    /** Two threads waiting on an empty queue until it closes; whether both ended (waits at most 5 s). */
    private static boolean closingWakesBoth(final Object queue) throws Exception
    {
        Thread[] waiting = new Thread[2];
        for (int i = 0; i < 2; i++) {
            // Each thread blocks in yank on the empty queue; IndexOutOfBoundsException is caught,
            // so a thread ends quietly when yank throws it.
            waiting[i] = new Thread() {
                public void run() {
                    try {
                        if (queue instanceof Fifo)
                            ((Fifo)queue).yank();
                        else
                            ((PriorityQueue)queue).yank();
                    } catch (IndexOutOfBoundsException closed) {
                    }
                }
            };
            waiting[i].start();
        }
        // The 300 ms pause lets both threads reach yank before close, so the test covers waking
        // waiters rather than yank after close.
        Thread.sleep(300);
        if (queue instanceof Fifo)
            ((Fifo)queue).close();
        else
            ((PriorityQueue)queue).close();
        // join waits up to 5 s per thread; a thread still alive after that was not woken by close.
        for (int i = 0; i < 2; i++)
            waiting[i].join(5000);
        return !waiting[0].isAlive() && !waiting[1].isAlive();
    }

    @Test
    public void closingAQueueWakesEveryThreadWaitingOnIt() throws Exception
    {
        assertTrue(closingWakesBoth(new Fifo(10)));
        assertTrue(closingWakesBoth(new PriorityQueue(10)));
    }

    @Test(timeout = 30000)
    public void aCommandThatEndsAtOnceOrPrintsMuchSucceeds()
    {
        assertTrue(new Exec("true").runWait());
        // seq 1 300000 prints nearly 2 MB, more than a pipe buffer holds, so the command finishes
        // only if its output is read while waiting; the 30 s timeout fails the test if it hangs.
        assertTrue(new Exec("seq 1 300000").runWait());
    }

    @Test
    public void ticketTypesAreWrittenAsRead() throws Exception
    {
        ClientPrefTuple prefs = new ClientPrefTuple(new org.jdom.input.SAXBuilder().build(new java.io.StringReader(
            "<clientPrefTuple><client>1</client><arrival>1</arrival><departure>3</departure><hotel>80</hotel>"
            + "<ticketPreferences><list><typePriceTuple><type>1</type><price>10</price></typePriceTuple>"
            + "<typePriceTuple><type>2</type><price>20</price></typePriceTuple>"
            + "<typePriceTuple><type>3</type><price>30</price></typePriceTuple></list></ticketPreferences></clientPrefTuple>"))
            .getRootElement());
        String xml = prefs.toXMLString();
        // Prices read as 10 and 30 come back as 10.0 and 30.0; the check covers the first and last
        // of the three types.
        assertTrue(xml, xml.contains("<type>1</type><price>10.0</price>") && xml.contains("<type>3</type><price>30.0</price>"));
    }
}
