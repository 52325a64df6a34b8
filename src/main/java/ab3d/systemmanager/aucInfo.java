/*
 * Holds the fixed description of one auction: its ID, index, server, template, parameter string,
 * and buyer and seller ID strings, set once by the constructor and read through getters.
 */
package ab3d.systemmanager;

class aucInfo
{
    private int aucID;
    private int aucIdx;
    private String template = null;
    private String param = null;
    private String server = null;
    private String buyers = null;
    private String sellers = null; 

    /**
     * The constructor takes server before template and param, a different order from the getters,
     * so callers must pass arguments in this order.
     */
    public aucInfo(int id, int idx, String server,
                   String template, String param,
                   String buyers, String sellers)
    {
        aucID = id;
        aucIdx = idx;
        this.server = server;
        this.template = template;
        this.param = param;
        this.buyers = buyers;
        this.sellers = sellers; 
    }


    public int getID()
    {
        return(aucID);
    }

    public int getIndex()
    {
        return(aucIdx);
    }

    public String getServer()
    {
        return(server);
    }

    public String getTemplate()
    {
        return(template);
    }

    public String getParam()
    {
        return(param);
    }

    public String getBuyerIDs()
    {
        return(buyers);
    }

    public String getSellerIDs()
    {
        return(sellers);
    }

}
