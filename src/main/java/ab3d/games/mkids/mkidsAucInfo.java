package ab3d.games.mkids;

/** The resource type and slot that one auction trades: an auction tuple keyed by its ID elsewhere. */
public class mkidsAucInfo extends mkidsAuctionTuple
{
    public mkidsAucInfo(int type, int slot)
    {
        super();
        this.type = new Integer(type);
        this.slot = new Integer(slot);
    }

    public int getType() { return type.intValue(); }

    public int getSlot() { return slot.intValue(); }
}
