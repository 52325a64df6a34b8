package ab3d.games.mkids;

import ab3d.util.InvalidXMLException;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;

/**
 * One task of an agent, as a tuple of taskPreferences/list (static tasks in getGameParams,
 * dynamic ones in getEvents):
 * <taskPrefTuple><taskID/><value/><deadline/>
 * <requiredResources><resource><type/><quantity/></resource>...</requiredResources>
 * <requiredTask/>[<time/>]</taskPrefTuple>. requiredTask 0 (or less) means no parent; time, the
 * server time at which a dynamic task arrives, is absent for static tasks. Whether and where the
 * task is committed is kept alongside.
 */
public class mkidsTaskPrefTuple
{
    private int taskID;
    private int value;
    private int deadline;
    private int requiredTask;
    private long arrivalTime;
    /** Integer type -> Integer quantity */
    private TreeMap requiredResources = new TreeMap();
    private boolean commited = false;
    private int commitedSlot = 0;

    public mkidsTaskPrefTuple(Element tuple) throws InvalidXMLException
    {
        try {
            taskID = Integer.parseInt(tuple.getChildTextTrim("taskID"));
            value = Integer.parseInt(tuple.getChildTextTrim("value"));
            deadline = Integer.parseInt(tuple.getChildTextTrim("deadline"));
            String s = tuple.getChildTextTrim("requiredTask");
            requiredTask = s == null ? 0 : Integer.parseInt(s);
            s = tuple.getChildTextTrim("time");
            arrivalTime = s == null ? 0 : Long.parseLong(s);
            Element req = tuple.getChild("requiredResources");
            if (req != null)
                for (Iterator it = req.getChildren().iterator(); it.hasNext();) {
                    Element r = (Element)it.next();
                    requiredResources.put(new Integer(r.getChildTextTrim("type")), new Integer(r.getChildTextTrim("quantity")));
                }
        } catch (NumberFormatException e) {
            throw new InvalidXMLException();
        }
    }

    public int getTaskID() { return taskID; }

    public int getValue() { return value; }

    public int getDeadline() { return deadline; }

    /** The units of a resource type the task needs in its slot; 0 for a type it does not list. */
    public int getRequiredResources(int type)
    {
        Integer q = (Integer)requiredResources.get(new Integer(type));
        return q == null ? 0 : q.intValue();
    }

    public int getRequiredTask() { return requiredTask; }

    public void setRequiredTask(int task) { requiredTask = task; }

    public long getArrivalTime() { return arrivalTime; }

    public boolean isCommited() { return commited; }

    public void setCommited(boolean c) { commited = c; }

    public int getCommitedSlot() { return commitedSlot; }

    public void setCommitedSlot(int slot) { commitedSlot = slot; }

    /** The tuple as read, as a new element. */
    public Element toXML()
    {
        Element e = new Element("taskPrefTuple");
        e.addContent(new Element("taskID").setText(String.valueOf(taskID)));
        e.addContent(new Element("value").setText(String.valueOf(value)));
        e.addContent(new Element("deadline").setText(String.valueOf(deadline)));
        Element req = new Element("requiredResources");
        for (Iterator it = requiredResources.entrySet().iterator(); it.hasNext();) {
            Map.Entry r = (Map.Entry)it.next();
            Element res = new Element("resource");
            res.addContent(new Element("type").setText(r.getKey().toString()));
            res.addContent(new Element("quantity").setText(r.getValue().toString()));
            req.addContent(res);
        }
        e.addContent(req);
        e.addContent(new Element("requiredTask").setText(String.valueOf(requiredTask)));
        if (arrivalTime > 0)
            e.addContent(new Element("time").setText(String.valueOf(arrivalTime)));
        return e;
    }
}
