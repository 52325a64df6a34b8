package ab3d.games.mkids;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The tasks of a game's parameters as a forest, each task under the task it requires, to rank
 * tasks for planning by what doing them is worth.
 */
public class mkidsTaskTree
{
    private mkidsGameParams params;
    /** Integer task ID -> ArrayList of the Integer IDs of the tasks that require it */
    private HashMap children = new HashMap();

    public mkidsTaskTree(mkidsGameParams p)
    {
        params = p;
        update();
    }

    /** Rebuild the forest from the tasks the parameters now hold. */
    public void update()
    {
        children.clear();
        for (int t = 1; t <= params.getMaxTaskID(); t++) {
            if (!params.hasTask(t))
                continue;
            Integer parent = new Integer(params.getTask(t).getRequiredTask());
            if (!children.containsKey(parent))
                children.put(parent, new ArrayList());
            ((ArrayList)children.get(parent)).add(new Integer(t));
        }
    }

    /**
     * What doing the task is worth: its value less the cheapest cost, over the slots from the next
     * one to its deadline, of buying the units it needs beyond the holding at those prices, plus,
     * with descendants, the positive worth of the tasks that require it. -1 for a task that is
     * committed already or has no slot left, which is not to be planned.
     */
    public long getTotalValue(int taskID, boolean descendants, int[][] price, int[][] holding, int currentSlot)
    {
        mkidsTaskPrefTuple task = params.getTask(taskID);
        if (task.isCommited())
            return -1;
        long cost = -1;
        for (int s = Math.max(1, currentSlot + 1); s <= task.getDeadline() && s < price[0].length; s++) {
            long c = 0;
            for (int r = 1; r < price.length; r++)
                c += (long)Math.max(0, task.getRequiredResources(r) - holding[r][s]) * price[r][s];
            if (cost == -1 || c < cost)
                cost = c;
        }
        if (cost == -1)
            return -1;
        long total = task.getValue() - cost;
        ArrayList kids = (ArrayList)children.get(new Integer(taskID));
        if (descendants && kids != null)
            for (int i = 0; i < kids.size(); i++)
                total += Math.max(0, getTotalValue(((Integer)kids.get(i)).intValue(), true, price, holding, currentSlot));
        return total;
    }
}
