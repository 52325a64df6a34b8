/*
 * Tracks, per agent id, whether that agent may buy or sell, plus a table of named integer
 * attributes. HT maps Integer agent ids to private entries. The buy and sell setters, createEntry
 * and getOrCreateEntry add entries. The attribute setters and getters only act on agents that
 * already have an entry and report -1 or null otherwise, so an agent must be registered before any
 * attribute work on it.
 */
package ab3d.auction;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This is a wrapper class around the hashtable that keeps track of which
 * agents can buy and sell
 *
 * 
 * @brief Class to keep track of which agents are buyers and sellers.
 **/
 
public class AuctionDirectory {
    /**
     * Both flags start false, so an entry created by setSell alone still cannot buy until setBuy
     * or letBuy marks it.
     */
    private class AgentDataEntry{
    public boolean canBuy;
    public boolean canSell;
    public Hashtable  bidderAttributes;

    public AgentDataEntry(){
        bidderAttributes = new Hashtable();
        canBuy=false;
        canSell=false;
    }
    }

    /**
     * Keys are Integer agent ids and values are AgentDataEntry objects; lookups wrap the int id in
     * a new Integer, which matches by value.
     */
    public Hashtable HT;

/**
 * create the Hashtable
 **/
    public AuctionDirectory(){
        HT=new Hashtable();
    }
    
    public void setBuy(int agentid, boolean canBuy){
        //may create new entry
        AgentDataEntry ade = getOrCreateEntry(agentid);
        ade.canBuy = canBuy;
    }
    
    /**
     * This adds an attribute to every agent's set of attributes
     * @param param The name of the parameter to add
     * @param val The initial value for this parameter.
     */
    public void addAttribute(String param, int val){
        // Only agents already in HT receive the attribute, and any existing value is overwritten;
        // an agent registered afterwards lacks it until setAttribute is called.
        Enumeration e = HT.elements();
        while (e.hasMoreElements()){
            AgentDataEntry ade =  (AgentDataEntry) e.nextElement();
            ade.bidderAttributes.put(param, new Integer(val));
        }
     }
    
    public int setAttribute(int agentid, String param, int val){
        AgentDataEntry ade = getEntry(agentid);
        // Returns -1 without creating an entry when the agent is unknown, and 0 after storing the
        // value.
        if (ade==null) return -1;
        ade.bidderAttributes.put(param,new Integer(val));
        
        return 0;
     }
    
    public int incrementAttribute(int agentid,String param){
        return modifyAttribute(agentid, param, 1);
    }

    public int decrementAttribute(int agentid,String param){
        return modifyAttribute(agentid, param, -1);
    }

    public int modifyAttribute(int agentid,String param, int delta){
        AgentDataEntry ade = getEntry(agentid);
        if (ade==null ) return -1;
        // If param was never set for this agent, get yields null and intValue throws
        // NullPointerException. For example, a stored 3 with delta -1 becomes 2.
        int oldValue = ((Integer)ade.bidderAttributes.get(param)).intValue();
        ade.bidderAttributes.put(param,new Integer(oldValue+delta));

        return 0;
    }

    
    public Integer getAttribute(int agentid, String param){
        Object o;
        AgentDataEntry ade = getEntry(agentid);
        if (ade != null){
            // The same null is returned for an unknown agent and for an unset attribute, so
            // callers cannot tell the two apart.
            if ((o= ade.bidderAttributes.get(param))!=null)
            {
                return (Integer)o;
            }
        }
        return null;
    }
    
    public void printAttributes(){
        Integer agent;
        String param;
        Enumeration e,e2;
        e= HT.keys();
        while (e.hasMoreElements()){
            agent= (Integer)e.nextElement();
            AgentDataEntry ade =  (AgentDataEntry) HT.get(agent);
            e2= ade.bidderAttributes.keys();
            while ( e2.hasMoreElements()){
                param =(String) e2.nextElement();
                // No separator is placed between name and value, so agent 7 with "wins" = 2 prints
                // "7 wins2".
                System.out.println("" + agent + " " + param + (Integer) ade.bidderAttributes.get(param) );
            }
        }
    }
    
    public void setSell(int agentid, boolean canSell){
        AgentDataEntry ade = getOrCreateEntry(agentid);
        ade.canSell=canSell;
    }

    public void letSell(int agentid){
        setSell(agentid,true);
    }

    public void letBuy(int agentid){
        setBuy(agentid,true);
    }

    public boolean exists(int agentid){
        return HT.containsKey(new Integer(agentid));
    }

    public boolean exists(Integer agentid){
        return HT.containsKey(agentid);
    }
 
    public boolean canSell(int agentid){
        AgentDataEntry ade = (AgentDataEntry) HT.get(new Integer(agentid));
        // Unknown agents answer false instead of raising an error.
        if (ade==null) return false;
        return ade.canSell;
    }

    public boolean canBuy(int agentid){
        AgentDataEntry ade = (AgentDataEntry) HT.get(new Integer(agentid));
        if (ade==null) return false;
        return ade.canBuy;
    }

    /**
     * Both setBuy and setSell use this, so calling either one registers a new agent.
     */
    private AgentDataEntry getOrCreateEntry(int agentid){
        AgentDataEntry ade =  (AgentDataEntry) HT.get(new Integer(agentid));
        if (ade==null) {
            ade=new AgentDataEntry();
            HT.put( new Integer(agentid), ade);
        }
        return ade;
    }

    public int createEntry(int agentid){
      // Returns 0 after adding a fresh entry; returns -1 and leaves the existing entry untouched
      // if the agent is already present.
      AgentDataEntry ade =  (AgentDataEntry) HT.get(new Integer(agentid));
        if (ade==null) {
            ade=new AgentDataEntry();
            HT.put( new Integer(agentid), ade);
            return 0;
        }
        return -1;
    }

    private AgentDataEntry getEntry(int agentid){
        AgentDataEntry ade =  (AgentDataEntry) HT.get(new Integer(agentid));
        return ade;
    }
}
