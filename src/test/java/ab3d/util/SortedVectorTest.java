/*
 * Queues five games with repeated start times into a SortedVector and checks they come out by
 * start time, equal starts in the order queued, then what peekHeadPriority reports once the queue
 * is empty.
 */
package ab3d.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game queue: games leave it by start time, games that start together in the order queued. */
public class SortedVectorTest
{
    private static GameElement game(long start, int id)
    {
        return new GameElement("g.xml", "1:2", new TimeStamp(start), new TimeStamp(start + 10), id);
    }

    @Test
    public void gamesLeaveByStartTimeTiesInQueueOrder()
    {
        SortedVector queue = new SortedVector();
        queue.addElement(game(300, 1));
        queue.addElement(game(100, 2));
        queue.addElement(game(300, 3));
        queue.addElement(game(200, 4));
        queue.addElement(game(100, 5));

        assertEquals(100L, queue.peekHeadPriority());
        // Starts 100, 100, 200, 300, 300 give ids 2 and 5 (queued in that order), then 4, then 1
        // and 3.
        int[] order = {2, 5, 4, 1, 3};
        for (int i = 0; i < order.length; i++)
            assertTrue(queue.getAndRemoveHead().indexOf("<gameID>" + order[i] + "</gameID>") != -1);
        // Once empty, peekHeadPriority returns 1 rather than a start time.
        assertEquals(1L, queue.peekHeadPriority());
    }
}
