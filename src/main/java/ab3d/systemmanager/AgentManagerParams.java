package ab3d.systemmanager;

/**
	This class holds arrays of AB3D parameter lists sent to/from AB3D
	from/to agents.  The lists are used by the parsing class within
	SystemManager to determine if the XML message sent from the agent
	is well-formed, in conjunction with names of the opcodes.
*/
public class AgentManagerParams {

	public AgentManagerParams() {
	}
	
	// incoming message parameters
	public static String[] authRequiredParameters = {"userName", "userPW"};

	public static String[] getGameAuctionsIDsRequiredParameters = {
		"gameID"
	};

	public static String[] getGameParamsRequiredParameters = {
		"gameID"
	};

	public static String[] bidInfoRequiredParameters = {
		"bidID"
	};

	public static String[] getQuoteRequiredParameters = {
		"auctionID"
	};

	public static String[] transIDsRequiredParameters = {
		"earliestTransID"
	};

	public static String[] transInfoRequiredParameters = {
		"transID"
	};

	public static String[] submitBidRequiredParameters = {
		"auctionID",
		"bidString",
		"expireMode",
		"expireTime",
		"divisible"
	};

	public static String[] replaceBidRequiredParameters = {
		"auctionID",
		"bidString",
		"bidID",
		"bidHash",
		"expireMode",
		"expireTime",
		"divisible"
	};

	public static String[] withdrawBidRequiredParameters = {
		"auctionID",
	};

	// AB3D outgoing messages to agents
	public static String[] transInfoInternalRequiredParameters = {
		"auctionID",
		"timestamp",
		"buyerID",
		"sellerID",
		"price",
		"quantity",
		"commandStatus"
	};

	public static String[] transInfoInternalOptionalParameters = {
		"type"
	};
}
