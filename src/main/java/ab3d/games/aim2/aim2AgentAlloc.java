/*
 * Holds one agent's result: the slot on which each of five tasks finishes, plus utility, expense
 * and penalty. The score is derived from these, and the whole result is serialized as an
 * agentTuple element.
 */
package ab3d.games.aim2;

import org.jdom.Element;

class aim2AgentAlloc {
   
  protected int alloc[] = new int[5];
  protected double util, expense;
  protected double penalty;
  protected String agentID;

  public void setAgentID (String id) {
    agentID = id;
  }

  public void setUtility (double u) {
    util = u;
  }

  public void setExpense (double e) {
    expense = e;
  }

  public void setPenalty (double p) {
    penalty = p;
  }

  /**
   * Task numbers are 1-based, from 1 to 5; any other number throws ArrayIndexOutOfBoundsException.
   */
  public void setAlloc (int task, int slot) {
    alloc[task-1] = slot;
  }

  public int getAlloc (int task) {
    return alloc[task-1];
  }

  public double getUtil() {
    return util;
  }

  public double getExpense() {
    return expense;
  }

  public double getPenalty() {
    return penalty;
  }

  /**
   * For example, utility 10, penalty 2 and expense 3 give a score of 5; toXML computes the same
   * difference.
   */
  public double getScore() {
    return util-penalty-expense;
  }

  public Element toXML() {
    Element node = new Element("agentTuple");
    Element node2 = new Element("agentID");
    node2.setText(agentID);
    node.addContent(node2); 
    Element list = new Element("list");
    // Writes all five tasks, including tasks never set, which keep the int default of 0.
    for(int i = 0; i < 5; i++) {
      Element tuple = new Element("taskTuple");
      node2 = new Element("taskID");
      node2.setText(Integer.toString(i+1));
      tuple.addContent(node2);
      node2 = new Element("finishOn");
      node2.setText(Integer.toString(alloc[i]));
      tuple.addContent(node2);
      list.addContent(tuple);
    }
    node.addContent(list);
    node2 = new Element("utility");
    node2.setText(Double.toString(util));
    node.addContent(node2);
    node2 = new Element("penalty");
    node2.setText(Double.toString(penalty));
    node.addContent(node2);
    node2 = new Element("expense");
    node2.setText(Double.toString(expense));
    node.addContent(node2);
    node2 = new Element("score");
    node2.setText(Double.toString(util-penalty-expense));
    node.addContent(node2);
    return node;
  }
}
