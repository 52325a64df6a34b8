package ab3d.games.tac01;

// This class represents that holding for one agent
class tac01AgentHolding
{
    protected int holding[][];

    public tac01AgentHolding()
    {
	// Holds 7 good types by 5 days. Both accessor arguments are 1-based, so getHolding(5, 1) reads
	// holding[4][0].
	holding = new int[7][5];
    }
    // holding for each ticket, for each day
    public int getHolding(int type, int day)
    {
	return holding[type - 1][day - 1];
    }

    public void setHolding(int type, int day, int val)
    {
	holding[type - 1][day - 1] = val;
    }
};
