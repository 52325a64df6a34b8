/*
 * Default game settings: readParams uses them when the server reports a non-zero status, and
 * mkidsAgentHolding sizes its table from them. Times are in milliseconds.
 */
package ab3d.games.mkids;

public class mkidsConstant{
    static final int gameLen                = 840000;   // in ms
    static final int totalAgents            = 5;
    static final int phaseOneEndTime        = 120000;   // in ms
    static final int numResources           = 4;
    static final int numSlots               = 5;
    static final int msPerSlot              = 120000;   
    static final int numStaticTasks         = 6;        
    static final int numDynamicTasks        = 4;

    static final int minStaticTaskValue     = 100;  
    static final int maxStaticTaskValue     = 1000;  
    
    static final int minDynamicTaskValue    = 100;
    static final int maxDynamicTaskValue    = 1200;  

    static final int resourcesCap = 4;
    static final int penalty = 1000;
}
