package ab3d.util;

/************************************************************************** \n
 * This class is to define some constants so there are not hard coded in some classes\n
 **************************************************************************
 */

public class AB3DConsts
{

    /**
     * Time in mSecs between scheduleGame executions
     */
    public static final int NEXT_GAME_CHECK = 30000;
    
    /**
     * Seller agents will have ids running from MIN SELLER ID to MAX_SELLER ID DESC
     */
    static public final int MIN_SELLER_ID = -500;
    /**
     * Seller ids count downward, so MAX is numerically below MIN: -500, -501, ... -1000 gives 501
     * ids.
     */
    static public final int MAX_SELLER_ID = -1000;
    
    /**
     * Master and slave agents will be given AuctionSupervisors that will reside in the
     * numbers from this number + current gameid
     */
    static public final int MAX_AUCTIONS_IN_GAME = 10000;
    
    /**
     * The user id of an unauthenticated user - someone trying to alter system files, or user
     * that just cannot authenticate themselves
     */
    static public final int UNAUTHED_USER_ID   = -100000;
    
    /**
     * Log module identifiers
     * @see Log
     */
    static public final String SYS_MAN         = "sm";
    static public final String AGENT_MAN       = "am";
    static public final String SYS_CACHE       = "sc";
    //auction
    static public final String AUCTION_SUPER   = "as";
    static public final String AUCTION         = "a";
    //end auction
    static public final String GAME_CREATE     = "gc";
    static public final String COMMON          = "c";
    static public final String BUYER_AGENT     = "ba";
    static public final String SELLER_AGENT    = "sa";
    static public final String AGENT           = "ag";
    static public final String VIEWER          = "v";
    static public final String GDL_PARSER      = "gdlp";
    static public final String UNIT_TEST       = "ut";
    static public final String COM             = "com";
    static public final String SCHEDULE_GAME   = "sg";
    /**
     * Auction init time - how long to sleep after startup before polling for
     * subprocesses and process files.
     */
    static public final int AUC_INIT_T_SECS    = 10;

    /**
     * Game ID of a system test game for the agents to play in
     */
    static public final int UNIT_TESTING_GAME_ID = -999;

    /**
     * XML error values
     */
    static public final int XML_VALUE_NOT_FOUND                 = -999900;
    /**
     * The codes run consecutively down from -999900 and sit far below UNAUTHED_USER_ID and the
     * seller range, so no code matches them. A new code should take the next free number.
     */
    static public final int ERROR_CONVERTING_XML_VALUE_TO_INT   = -999901;
    static public final int ERROR_CONVERTING_XML_VALUE_TO_LONG  = -999902;
    static public final int ERROR_BAD_XML_INT_PARAMETER         = -999903;
    static public final int ERROR_BAD_XML_FLOAT_PARAMETER       = -999904;

    /**
     * How much data quoting to do with XML output e.g. like double-quotes, newline, etc...
     */
    static public final int QUOTE_MODE_NONE = 0;

    /**
     * Hard kill command field values, that tells the hard kill worker class to remove the file
     */
    static public final int HARD_KILL_STATUS = 0;

    /**
     * Administrator's user id
     */
    static public final int ADMIN_USER_ID = 0;

    /**
     * Run modes and process exit codes
     */
    static public final int RUN_UNIT_TESTS          = 1;
    /**
     * Run modes use 1 and 2 and exit codes use 10 to 12, so the two groups share no value.
     */
    static public final int RUN_SYSTEM              = 2;
    static public final int AUCTION_SUPERVISOR_EXIT_CODE = 10;
    static public final int SYSTEM_MANAGER_EXIT_CODE     = 11;
    static public final int SCHEDULE_GAME_EXIT_CODE      = 12;
}
