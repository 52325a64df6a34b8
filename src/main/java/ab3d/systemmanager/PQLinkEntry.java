package ab3d.systemmanager;

////////////////////////////////////////////////////////////////////////////////////////
/** objects of this class make up the priority queue class */
public class PQLinkEntry {

  /** object stored in an entry */
  protected Object element;
  /** entry's priority */
  protected long priority;
  /** the next entry in the queue */
  protected PQLinkEntry link;

  // entry constructor
  public PQLinkEntry(Object e, long p, PQLinkEntry l) {
    // Priority is fixed once built and only the link can change, so the queue reorders by
    // relinking entries, never by updating priorities.
    element = e;
    priority = p;
    link = l;
    }

  // "get" methods for element stored, its priority, and next queue entry
  public Object getElement() { return element; }

  public long getPriority() { return priority; }

  public PQLinkEntry getLink() { return link; }

  // set link entry to point to an entry other than the one that currently follows
  public void setLink(PQLinkEntry newLink) { link = newLink; }
}
