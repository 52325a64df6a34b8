package ab3d.games.mkids;

import org.jdom.Element;

/**
 * Holding per type and slot, sized from mkidsConstant rather than server parameters; index 0 is
 * unused.
 */
public class mkidsAgentHolding {

	// holding per resource type and slot
	private int[][] holding;

	// constructor, fill everything with zero first
	public mkidsAgentHolding() {
		holding = new int[mkidsConstant.numResources + 1][mkidsConstant.numSlots + 1];

		for (int r = 1; r <= mkidsConstant.numResources; r++) {
			for (int s = 1; s <= mkidsConstant.numSlots; s++) 
				holding[r][s] = 0;
		}
	}

	// get the holding of the resource type at the given slot
	public int getHolding(int type, int slot) {
		// There is no bounds check, so an index outside 1..numResources or 1..numSlots throws.
		return holding[type][slot];
	}

	// setHolding(int type, int slot, val)
	// Set the holding of the resource type at the given slot to val
	public void setHolding(int type, int slot, int val) {

		holding[type][slot] = val;
	}

	/**
	 * One resTuple per type/slot, type-major; the constants give 20 tuples.
	 */
	public Element toXML(int agentid){
        Element agentTuple = new Element("agentTuple");
        agentTuple.addContent(new Element("agentID").setText(Integer.toString(agentid)));

        Element res = new Element("resources");
        Element list = new Element("list");
        res.addContent(list);

        agentTuple.addContent(res);
        for( int i=1;i<=mkidsConstant.numResources;i++){
            String type = Integer.toString(i);
            for( int j=1;j<=mkidsConstant.numSlots;j++){

                Element rtp = new Element("resTuple");
                rtp.addContent(new Element("type").setText(type));
                rtp.addContent(new Element("slot").setText(Integer.toString(j)));
                rtp.addContent(new Element("quantity").setText(Integer.toString(getHolding(i, j))));
                list.addContent(rtp);
            }
        }

        return agentTuple;

    }
}
