package ab3d.games.tac01;

// This class represents the preference of one client, parsed from scorer log
class tac01ClientPref
{
    protected int arr, dep, pv[];
    public tac01ClientPref(int arrival, int departure, int hpv, int epv1, int epv2, int epv3)
    {
	// hpv is stored at index 0 and epv1 to epv3 at indexes 1 to 3. That lets getEPV take the
	// 1-based entertainment type directly, while getEPV(0) returns hpv.
	pv = new int[4];
	arr = arrival;
	dep = departure;
	pv[0] = hpv;
	pv[1] = epv1;
	pv[2] = epv2;
	pv[3] = epv3;
    }
    public int getArr()
    {
	return arr;
    }
    public int getDep()
    {
	return dep;
    }
    public int getHPV()
    {
	return pv[0];
    }
    public int getEPV(int idx)
    {
	return pv[idx];
    }
};
