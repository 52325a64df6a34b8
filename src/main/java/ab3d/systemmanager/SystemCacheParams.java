/*
 * Lists the parameter names, as static string arrays, that make up putBid, putQuote, putTrans and
 * auctionClosed messages, split into required and optional names.
 */
package ab3d.systemmanager;

public class SystemCacheParams extends Object {

    /*
     *  PutBid
     */
    public static String[] putBidRequiredParameters = {
        "bidString", "bidID",
        "bidHash", "processingState",
        "timeProcessed", "timeClosed",
        "rejectReason"
    };

    /**
     * agentID and auctionID are kept so that recoverBidIDs finds an agent's bids.
     */
    public static String[] putBidOptionalParameters = {
        "type", "agentID", "auctionID"
    };

    /*
     *  putQuote
     */
    public static String[] putQuoteRequiredParameters = {
        "lastQuoteTime", "lastClearPrice",
        "lastClearTime", "auctionStatus", "auctionID"
    };

    /**
     * SicsLog.printQuote drops any quote that lacks agentID, lastAskPrice or lastBidPrice, even
     * though this list marks them optional.
     */
    public static String[] putQuoteOptionalParameters = {
        "agentID", "hypotheticalQuantityWon",
        "pointList", "lastAskPrice",
        "lastBidPrice"
    };

    /*
     *  putTrans
     */
    public static String[] putTransRequiredParameters = {
        "auctionID", "timestamp",
        "buyerID", "sellerID",
        "price", "quantity"
    };

    /**
     * The trailing comma is legal in a Java array initializer, so this array has exactly one
     * element.
     */
    public static String[] putTransOptionalParameters = {
        "type",
    };

    /*
     *  auctionClosed
     */
    public static String[] auctionClosedRequiredParameters = {
        "auctionID", "timeClosed",
    };
}
