/*
 * Holds one task's value, deadline and the amounts of the four resources it uses, as parsed by
 * aim2Scorer, and renders them as a taskTuple element under a task number the caller supplies.
 */
package ab3d.games.aim2;

import org.jdom.Element;

class aim2TaskPref {

    protected int value;
    protected int deadline;
    protected int air;
    protected int land1;
    protected int land2;
    protected int maritime;
    
    public aim2TaskPref (int v, int d, int a, int l1, int l2, int m){
	value = v;
	deadline = d;
	air = a;
	land1 = l1;
	land2 = l2;
	maritime = m;
    }
    
    public int getValue() { return value;}
    
    public int getDeadline() { return deadline;}
    
    /**
     * Index 1 to 4 gives air, land1, land2 and maritime, matching the scorer's 1-based resource
     * rows; any other index reads as 0.
     */
    public int getUse (int i){
	switch(i){
	case 1: return air;
	case 2: return land1;
	case 3: return land2;
	case 4: return maritime;
	default: return 0;
	}
    }
    
    public Element toXML(int taskid){
	Element tuple = new Element("taskTuple");
	tuple.addContent(new Element("taskID").setText(Integer.toString(taskid)));
	tuple.addContent(new Element("value").setText(Integer.toString(value)));
	tuple.addContent(new Element("deadline").setText(Integer.toString(deadline)));
	tuple.addContent(new Element("air").setText(Integer.toString(air)));
	tuple.addContent(new Element("land1").setText(Integer.toString(land1)));
	tuple.addContent(new Element("land2").setText(Integer.toString(land2)));
	tuple.addContent(new Element("maritime").setText(Integer.toString(maritime)));
	return tuple;
    }
}
