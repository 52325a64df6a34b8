/*
 * Keeps multi-attribute bids and splits their offer sets into buy and sell lists for matching.
 * insertBid files each offer set by side and records the owning bid as its parent. removeBid drops
 * an agent's bids and offer sets, and both clearing methods route to oneSideClear. Clearing works
 * only when one side holds exactly one offer set: that set is matched against the other side, and
 * the highest-surplus match becomes a transaction. Quotes, allocations and the remaining book
 * operations return null or do nothing.
 */
package ab3d.auction.multiAttribute;

import ab3d.auction.Bid;
import ab3d.auction.OrderBook;
import ab3d.util.TimeStamp;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class MAOrderBook extends OrderBook {

	private ArrayList bids;
	private ArrayList sellOfferSets;
	private ArrayList buyOfferSets;
	
	public MAOrderBook()
	{
		bids = new ArrayList();
		sellOfferSets = new ArrayList();
		buyOfferSets = new ArrayList();
	}
	
	public String getQuoteString() {
		return null;
	}

	public String getQuoteString(float delta) {
		return null;
	}

	public Vector uniformPriceClear(TimeStamp ts, float pricing_k)
	{
		log(2, "MAOrderBook::uniform price clear");
		return oneSideClear(ts, pricing_k);
	}

	public void logBids() {
	}

	public void reset() {
	}

	public Hashtable computeAllocations() {
		return null;
	}

	public Hashtable getAgentQuoteStrings(float delta) {
		return null;
	}

	public Bid lastAlloc(int agentid) {
		return null;
	}

	public Hashtable getAllocations() {
		return null;
	}

	public Vector earliestPriceClear(TimeStamp ts)
	{
		return oneSideClear(ts, -1);
	}

	public Vector BBVickreyPriceClear(TimeStamp ts) {
		return null;
	}

	public Bid getBidQuote() {
		return null;
	}

	public Bid getBidQuote(float delta) {
		return null;
	}

	public Bid getAskQuote() {
		return null;
	}

	public Bid getAskQuote(float delta) {
		return null;
	}
	
	/**
	 * Expects an MABid. Each offer set gets the bid as its parent before filing, because removeBid
	 * and matchOfferSet read agent ids through that parent.
	 */
	public void insertBid(Bid newBid)
	{
		MABid maBid = (MABid) newBid;
		bids.add(newBid);
		Iterator offerSets = maBid.getOffers();
		while (offerSets.hasNext())
		{
			OfferSet offerSet = (OfferSet) offerSets.next();
			offerSet.setParent(newBid);
			if (offerSet.isBuy())
				buyOfferSets.add(offerSet);
			else 
				sellOfferSets.add(offerSet);
		}
	}
	
	/**
	 * The loops walk forward and step i back after each removal, so the next element is not
	 * skipped. For example, matching entries at indexes 0 and 1 are both removed.
	 */
	public void removeBid(int agent_id)
	{
		for (int i=0; i<bids.size(); i++)
		{
			Bid bid = (Bid) bids.get(i);
			if (bid.agent_id.intValue() == agent_id)
			{
				bids.remove(i);
				i--;
			}
		}
		for (int i=0; i<sellOfferSets.size(); i++)
		{
			OfferSet os = (OfferSet) sellOfferSets.get(i);
			if (os.getParent().agent_id.intValue() == agent_id)
			{
				sellOfferSets.remove(i);
				i--;
			}
		}
		for (int i=0; i<buyOfferSets.size(); i++)
		{
			OfferSet os = (OfferSet) buyOfferSets.get(i);
			if (os.getParent().agent_id.intValue() == agent_id)
			{
				buyOfferSets.remove(i);
				i--;
			}
		}
		
	}
	
	private Vector oneSideClear(TimeStamp ts, float pricing_k)
	{
		MatchSet matches = null;
		// The sell side is checked first, so with one sell set and one buy set the sell set drives
		// matching. With several sets on both sides, or none, no match is attempted and null is
		// returned.
		if (sellOfferSets.size() == 1) {
			matches = getTopMatches((OfferSet) sellOfferSets.get(0));
		} else if (buyOfferSets.size() == 1) {
			matches = getTopMatches((OfferSet) buyOfferSets.get(0));
		} 
		if (matches!=null) {
			Vector transactions = new Vector();
			Iterator iterator = matches.iterator();
			while (iterator.hasNext()) {
				OfferMatch om = (OfferMatch) iterator.next();
				//TODO we need to figure out the proper price, but for now
				// we can always set the price to buyPrice.
				MATransaction t = new MATransaction(om, om.getBuyPQ().getprice());
				t.timestamp = ts;
				transactions.add(t);
			}
			log(2, "transactions found");
			// getTopMatches keeps a single match, so the vector holds at most one transaction.
			return transactions;
		} else {
			log(2, "no matches");
			return null;
		}		
	}
	
	/**
	 * Collects the top match of each of the bid's offer sets into one set, or returns null when
	 * none match. MatchSet is ordered by total surplus, so two matches with equal surplus collapse
	 * into one.
	 */
	private MatchSet matchBid(MABid bid)
	{
		Iterator offers = bid.getOffers();
		MatchSet finalMatches = new MatchSet();
		while (offers.hasNext())
		{
			OfferSet offerSet = (OfferSet) offers.next();
			MatchSet matches = getTopMatches(offerSet);
			if (matches!=null)
				finalMatches.addAll(matches);
		}
		if (finalMatches.size() == 0)
			return null;
		else
			return finalMatches;
	}
	
	/**
	 * last() of the surplus-ordered set is the match with the highest total surplus.
	 */
	private MatchSet getTopMatches(OfferSet offerSet)
	{
		MatchSet matchSet = matchOfferSet(offerSet);
		if (matchSet == null)
			return null;
		
		MatchSet topMatches = new MatchSet();
		topMatches.add(matchSet.last());
		return topMatches;
		
	}

	/**
	 * gets the best match of each offer set on the opposite side of the book
	 * 
	 * @param offerSet
	 * @return the matches, or null if there are none
	 */
	private MatchSet matchOfferSet(OfferSet offerSet)
	{
		MatchSet finalMatches = new MatchSet();
		ArrayList offerSetList = (offerSet.isBuy()) ? this.sellOfferSets : this.buyOfferSets;
		
		Iterator iterator = offerSetList.iterator();
		while (iterator.hasNext())
		{
			OfferSet candidate = (OfferSet) iterator.next();
			//TODO do stuff like incremental removal before this.
			MatchSet matchSet = candidate.findMatches(offerSet);
			if (matchSet != null)
			{
				int buyerId;
				int sellerId;
				
				if (offerSet.isBuy())
				{
					buyerId = offerSet.getParent().getAgentID();
					sellerId = candidate.getParent().getAgentID();
				}
				else
				{
					sellerId = offerSet.getParent().getAgentID();
					buyerId = candidate.getParent().getAgentID();					
				}
				
				OfferMatch om = (OfferMatch) matchSet.last();
				om.setBuyerId(buyerId);
				om.setSellerId(sellerId);
				
				finalMatches.add(om);
			}
		}
		if (finalMatches.size() == 0)
			return null;
		else
			return finalMatches;
	
	}

}
