/*
 * Holds the protocol constants that CacheProxy writes into cache messages: reject-reason codes,
 * bid processing states and auction status values.
 */
package ab3d.comm;

public class TACProtocol {
	public static final String key = "TAC" ;

	public static final int GlobQuoteKey = -666;


	/**
	 * Reject-reason codes fill the rejectReason element of putBid; 0 marks a bid that was not
	 * rejected.
	 */
	static public int RR_NOT_REJECTED = 0;
	static public int RR_BAD_BIDSTRING_FORMAT = 2;
	static public int RR_SELF_TRANSACTION = 5;
	static public int RR_BUY_NOT_ALLOWED = 7;
	static public int RR_SELL_NOT_ALLOWED = 8;
	static public int RR_PRICE_NOT_BEAT = 15;	
	static public int RR_ACTIVE_BID_CHANGED = 20;
	static public int RR_BID_NOT_IMPROVED = 21;
	static public int RR_BID_NOT_ACTIVE = 22;
	static public int RR_BID_NOT_FOUND = 13;

	/* bid processing states */
	static public final int 
	PS_UNPROCESSED = 0,
	PS_REJECTED = 1, 
	PS_VALID = 2,
	PS_WITHDRAWN = 3,
	PS_TRANSACTED = 4,
	PS_REPLACED = 5,
	PS_EXPIRED = 6;

	/* auction status values */
	static public int AS_INITIALIZING = 0,
	AS_INTERMEDIATE_CLEAR = 1,
	AS_FINAL_CLEAR = 2,
	AS_AUCTION_CLOSED = 3;
}
