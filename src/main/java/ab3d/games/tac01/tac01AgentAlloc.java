/*
 * Holds one agent's final allocation as scored. For each of 8 clients it keeps an arrival day, a
 * departure day, a hotel flag and three entertainment flags, plus the agent's utility, expense,
 * penalty and ID. In tac01Scorer, getAlloc fills the client rows and the utility from the
 * optimizer output, and generateScore then sets the ID, expense and penalty. toXML turns all of it
 * into one agentTuple element, which generateScore appends to the list under the alloc root.
 */
package ab3d.games.tac01;

import org.jdom.Element;

// This class represents the allocation information for one agent, as
// well as the utility, expense, and penalty of this agent
class tac01AgentAlloc
{
    /**
     * One slot per client, index 0 to 7; getAlloc stores days 1 to 5 here, or 0 when no day was
     * marked.
     */
    protected int arr[];
    protected int dep[];
    protected int hotel[];
    /**
     * The second index 0 to 2 holds entertainment types 1 to 3.
     */
    protected int ent[][];
    protected double util, expense, penalty;
    protected String agentID;
    public tac01AgentAlloc()
    {
	arr = new int[8];
	dep = new int[8];
	hotel = new int[8];
	ent = new int[8][3];
    }
    public void setAgentID(String id)
    {
	agentID = id;
    }
    public void setUtility(double utility)
    {
	util = utility;
    }
    public void setExpense(double expense)
    {
	this.expense = expense;
    }
    public void setPenalty(double penalty)
    {
	this.penalty = penalty;
    }
    /**
     * client is the zero-based slot; values outside 0 to 7 throw ArrayIndexOutOfBoundsException.
     */
    public void setAlloc(int client, int arrival, int departure, int hotelValue, int ent1, int ent2, int ent3)
    {
	this.arr[client] = arrival;
	this.dep[client] = departure;
	this.hotel[client] = hotelValue;
	this.ent[client][0] = ent1;
	this.ent[client][1] = ent2;
	this.ent[client][2] = ent3;
    }

    public int getArr(int client)
    {
	return arr[client];
    }
    public int getDep(int client)
    {
	return dep[client];
    }
    public int getHotel(int client)
    {
	return hotel[client];
    }
    /**
     * type is one-based, so type 1 reads ent[client][0].
     */
    public int getEnt(int client, int type)
    {
	return ent[client][type - 1];
    }
    public double getUtil()
    {
	return util;
    }
    public double getExpense()
    {
	return expense;
    }
    public double getPenalty()
    {
	return penalty;
    }
    

    public Element toXML()
    {
	Element node, node2;
	Element list;

	node = new Element("agentTuple");
	
	node2 = new Element("agentID");
	node2.setText(agentID);
	node.addContent(node2);

	list = new Element("list");
	// loop for all 8 clients
	for (int i = 0; i < 8; i ++)
	{
	    Element tuple = new Element("clientTuple");
	    node2 = new Element("clientID");
	    // Slots are zero-based but clientID is written one-based, so slot 0 appears as client 1.
	    node2.setText(Integer.toString(i + 1));
	    tuple.addContent(node2);

	    node2 = new Element("arrival");
	    node2.setText(Integer.toString(arr[i]));
	    tuple.addContent(node2);

	    node2 = new Element("departure");
	    node2.setText(Integer.toString(dep[i]));
	    tuple.addContent(node2);

	    node2 = new Element("hotel");
	    node2.setText(Integer.toString(hotel[i]));
	    tuple.addContent(node2);

	    node2 = new Element("ent1");
	    node2.setText(Integer.toString(ent[i][0]));
	    tuple.addContent(node2);
	    node2 = new Element("ent2");
	    node2.setText(Integer.toString(ent[i][1]));
	    tuple.addContent(node2);
	    node2 = new Element("ent3");
	    node2.setText(Integer.toString(ent[i][2]));
	    tuple.addContent(node2);
	    
	    list.addContent(tuple);
	}
	node.addContent(list);

	// Double.toString writes whole values with a decimal, e.g. 1500.0.
	node2 = new Element("utility");
	node2.setText(Double.toString(util));
	node.addContent(node2);

	node2 = new Element("penalty");
	node2.setText(Double.toString(penalty));
	node.addContent(node2);

	node2 = new Element("expense");
	node2.setText(Double.toString(expense));
	node.addContent(node2);

	return node;
    }
};
