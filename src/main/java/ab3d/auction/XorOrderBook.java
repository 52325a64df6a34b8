package ab3d.auction;

import ab3d.util.Log;
import ab3d.util.TimeStamp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;

/**
 * Order book for XOR bids. Each bid lives in both the XorTree and the inherited dataEntries, and
 * in DIV mode also in pqBook as a PQ bid, so every insert and remove must touch all of them.
 */
public class XorOrderBook extends OrderBook
{
	public boolean DEBUG = false;
	public static final int DIV=0;
	public static final int NON_DIV=1;
	public static final int NON_DIV_ALL=2;
	public static final int NON_DIV_ALL_CONSISTENT=3;
	public static final String DIV_STR = "divisible";
	public static final String NON_DIV_STR = "nondiv";
	public static final String NON_DIV_ALL_STR = "nondiv_all";
	public static final String NON_DIV_ALL_CONSISTENT_STR = "nondiv_all_consistent";
	/**
	 * Holds one of DIV, NON_DIV, NON_DIV_ALL or NON_DIV_ALL_CONSISTENT. Without the config
	 * constructor it defaults to NON_DIV_ALL.
	 */
	private int quoteType = NON_DIV_ALL;
	private int quotequantity = 1;
	public boolean nonAnonymousQuote = false;
	private boolean includeHQWinQuote = false;
	// hashmap that contains nonAnonymousQuotes
	public HashMap nonAnonymousQuotes = new HashMap();
	// book used when quoteType=DIV
	public PQOrderBook pqBook = new PQOrderBook();
	// tree holding the XOR bids
	public XorTree tree = new XorTree();


	/**
	 * Prefixes the auction id. Falls back to standard output when no Log has been set.
	 */
	protected void log( int verbose, String logstring )
	{
		logstring = aucID + "," + "XorOrderBook::" + logstring;
		if( log == null )
			System.out.println( verbose + "|" + "a" + "|" + logstring );
		else
			log.log( verbose, "a", logstring );
	}


	public void SetQuoteType( int qt )
	{
		quoteType = qt;
	}
	public int GetQuoteType()
	{
		return quoteType;
	}
	public void SetQuoteQuantity( int qq )
	{
		quotequantity = qq;
	}
	public int GetQuoteQuantity()
	{
		return quotequantity;
	}


	/**
	 * The tree gets the same log and auction id, so its messages carry the same prefix.
	 */
	public void setParams( Log l, int aID )
	{
		aucID = aID;
		log = l;
		tree.SetParams( log, aucID );
	}


	public void reset()
	{
		tree.Reset();
	}


	public void PrintMCKPToFile( File f )
	{
		tree.PrintMCKPToFile( f, this );
	}


	public XorOrderBook()
	{
	}


	public XorOrderBook( AuctionConfig config ) throws IllegalAuctionParametersException
	{
		super( config );
		log( 2, "creating XorOrderBook from config object" );

		// The config value is trimmed before matching. Anything other than the four names is
		// rejected with an exception.
		if( config.xor_quote_type.trim().compareTo( DIV_STR ) == 0 )
		{
			quoteType = DIV;
			log( 2, "quoteType= " + DIV_STR );
		}
		else if( config.xor_quote_type.trim().compareTo( NON_DIV_STR ) == 0 )
		{
			quoteType = NON_DIV;
			log( 2, "quoteType= " + NON_DIV_STR );
		}
		else if( config.xor_quote_type.trim().compareTo( NON_DIV_ALL_STR ) == 0 )
		{
			quoteType = NON_DIV_ALL;
			log( 2, "quoteType= " + NON_DIV_ALL_STR );
		}
		else if( config.xor_quote_type.trim().compareTo( NON_DIV_ALL_CONSISTENT_STR ) == 0 )
		{
			quoteType = NON_DIV_ALL_CONSISTENT;
			log( 2, "quoteType= " + NON_DIV_ALL_CONSISTENT_STR );
		}
		else
			throw( new IllegalAuctionParametersException( "illegal quoteType for Xor: " + config.xor_quote_type ) );
		quotequantity = config.xor_quote_quantity; log( 2, "quotequantity= " + quotequantity );

		// Only the value 1 turns a flag on. Any other value leaves it false.
		if( config.quote_non_anonymous == 1 )
			nonAnonymousQuote = true;
		log( 2, "nonAnonymousQuote= " + nonAnonymousQuote );

		if( config.quote_include_hqw == 1 )
			includeHQWinQuote = true;
		log( 2, "includeHQWinQuote= " + includeHQWinQuote );
	}


	/* returns null, not used since here is done differently */
	public Hashtable computeAllocations()
	{ return( null ); }


	/* returns null, not used since here is done differently */
	public Bid lastAlloc( int agentid )
	{ return( null ); }


	/* returns null, not used since here is done differently */
	public Hashtable getAllocations()
	{ return( null ); }


	/* returns null, not used since here is done differently */
	public Vector earliestPriceClear( TimeStamp ts )
	{ return( null ); }


	/* returns null, not used since here is done differently */
	public Vector uniformPriceClear( TimeStamp ts, float pricing_k )
	{ return( null ); }


	/* returns null, not used since here is done differently */
	public Bid getBidQuote( float delta )
	{ return( null ); }


	/* returns null, not used since here is done differently */
	public Bid getAskQuote( float delta )
	{ return( null ); }


	/**
	 * An agent's quote is computed before its bid goes into the tree, so that quote leaves out the
	 * agent's own bid.
	 */
	public void insertBid( Bid newBid )
	{
		log( 2, "entering insertBid for bidId=" + newBid.bid_id + " agentId=" + newBid.agent_id );
		long init = (new TimeStamp()).longValue();

		// A quote is stored only for an agent that has none yet.
		if( nonAnonymousQuote )
			if( nonAnonymousQuotes.get(newBid.agent_id) == null )
				nonAnonymousQuotes.put( newBid.agent_id, getQuoteString() );

		// transform the bid in case it's interval based to points representation
		try
		{ newBid = ((PointBid)newBid).getRelevantPointsBid(); }
		catch( Exception e )
		{
			// A bid that cannot be turned into points ends the whole process.
			log( 1, "ERROR: " + e.toString() );
			System.exit(-1);
		}

		// insert the bid into both the tree and the book
		tree.InsertBid( (XorBid)newBid );
		super.insertBid( newBid );

		// An XOR bid that converts to an empty PQ bid never goes into pqBook.
		if( quoteType == DIV )
		{
			PQBid pq = transformXorToPq( (XorBid)newBid );
			if( pq.bidArray != null && pq.bidArray.length > 0 )
				pqBook.insertBid( pq );
		}

		// The new bidder keeps the quote stored above, and every other agent is requoted with the
		// new bid present.
		UpdateNonAnonymousQuotes( newBid.agent_id );
		tree.LogBids();

		if( DEBUG )
		{
			tree.LogRootStates();
			tree.DisplayTree();
			VerifyBidIDs();
		}

		log( 2, "TIME: Insertion took " + ((new TimeStamp()).longValue() - init) + " milliseconds" );
	}


	public void removeBid( int agent_id )
	{ removeBid( agent_id, true ); }


	/**
	 * recalculateQuotes is false when many bids are removed in a row, so quotes are rebuilt only
	 * once afterwards.
	 */
	public void removeBid( int agent_id, boolean recalculateQuotes )
	{
		log( 2, "removing bid for agent " + agent_id );
		long init = (new TimeStamp()).longValue();
		AgentDataEntry ade = (AgentDataEntry)dataEntries.get( new Integer(agent_id) );
		// A missing entry is treated as impossible. The current entries are logged and the process
		// exits.
		if( ade == null )
		{	log( 1, "ERROR: couldn't find bid, impossible, current dataEntries are:" );
			Iterator it = dataEntries.values().iterator();
			while( it.hasNext() )
			{
				ade = ((AgentDataEntry)it.next());
				log( 1, "bidId=" + ade.bid.bid_id + " agentId=" + ade.bid.agent_id );
			}
			System.exit( -1 );
		}

		log( 2, "removing agentID=" + new Integer(agent_id) + " from dataEntries" );
		// The entry must go before quotes are rebuilt, so the removed agent gets no quote.
		dataEntries.remove( new Integer(agent_id) );

		if( quoteType == DIV )
		{
			log( 2, "removing agentID= " + agent_id + " from pqBook" );
			pqBook.removeBid( agent_id );
		}

		tree.RemoveBid( new Integer(agent_id) );

		if( recalculateQuotes )
			UpdateNonAnonymousQuotes( null );

		log( 2, "TIME: Removal took " + ((new TimeStamp()).longValue() - init) + " milliseconds" );
	}


	/**
	 * Each agent's quote is computed with only that agent's bid taken out of the tree, and the bid
	 * is then put back. When excludeAgentIDifPresent has a stored quote, that agent keeps it and
	 * is not recomputed.
	 */
	public void UpdateNonAnonymousQuotes( Integer excludeAgentIDifPresent )
	{
		log( 2, "entering UpdateNonAnonymousQuotes()" );
		if( nonAnonymousQuote )
		{
			log( 2, "calculating non-anonymous quotes" );
			String excludedAgentQuote = null;
			if( excludeAgentIDifPresent != null )
			{
				excludedAgentQuote = (String)nonAnonymousQuotes.get(excludeAgentIDifPresent);
				log( 2, "excluded agent " + excludeAgentIDifPresent + ", previous quote:" + excludedAgentQuote );
			}

			// Quotes for agents with no entry left in dataEntries are dropped here.
			nonAnonymousQuotes.clear();

			Iterator it = dataEntries.values().iterator();
			while( it.hasNext() )
			{
				AgentDataEntry ade = (AgentDataEntry)it.next();
				XorBid bid = (XorBid)ade.bid;

				// the excluded agent keeps its previously calculated quote
				if( excludeAgentIDifPresent != null && excludedAgentQuote != null && bid.agent_id.compareTo(excludeAgentIDifPresent)==0 )
					continue;

				log( 2, "calculating non-anonymous quote for agentID= " + bid.agent_id + " by excluding its bidID=" + bid.bid_id );
				tree.RemoveBid( bid.agent_id );
				nonAnonymousQuotes.put( bid.agent_id, getQuoteString() );
				tree.InsertBid( bid );
			}
			if( excludeAgentIDifPresent != null && excludedAgentQuote != null )
			{
				log( 2, "non-anonymous quote for agentID= " + excludeAgentIDifPresent + " already calculated, reinserting" );
				nonAnonymousQuotes.put( excludeAgentIDifPresent, excludedAgentQuote );
			}
		}
		else
			log( 2, "non-anonymous quotes not required" );
		log( 2, "exiting UpdateNonAnonymousQuotes()" );
	}


	public Vector BBVickreyPriceClear( TimeStamp ts )
	{ return( BBVickreyPriceClear( ts, true ) ); }


	public Vector BBVickreyPriceClearNoBidsRemoval( TimeStamp ts, String id )
	{
		log( 2, "BBVickreyPriceClearNoBidsRemoval, entering, id=" + id );
		return BBVickreyPriceClear( ts, false );
	}


	public Vector BBVickreyPriceClearNoBidsRemoval( TimeStamp ts )
	{ return( BBVickreyPriceClear( ts, false ) ); }


	/**
	 * Each trader is paid by how much surplus its bid adds. The remaining surplus is then split
	 * among traders in proportion to those contributions.
	 */
	public Vector BBVickreyPriceClear( TimeStamp ts, boolean removeMatchingBids )
	{
		log( 2, "BBVickreyPriceClear, entering" );
		log( 2, "BBVickreyPriceClear, displaying current bids" );
		tree.LogBids();
		long init = (new TimeStamp()).longValue();
		// ClearedBids is reset even when there are no transactions.
		ClearedBids = new Hashtable();
		Vector ret;
		ArrayList trans = tree.GetUnpricedTransactions( new TimeStamp() );
		if( trans == null )
			return( new Vector(0,0) );
		if( trans.size()>0 )
		{
			// we keep track of the surplus value for each agent involved in the transactions
			// and the total here
			double totSurplusContribution = 0;
			// Surplus with every bid present. Each contribution is measured against this value.
			double totSurplus = tree.GetSurplus();
			HashMap surplusContribution = new HashMap();

			// for each transaction
			ListIterator it = trans.listIterator();
			while( it.hasNext() )
			{
				XorTransaction tr = (XorTransaction)it.next();
				log( 2, "calculating surplus contribution for agent " + tr.bid.agent_id );

				if( DEBUG )
				{
					tree.LogRootStates();
					tree.DisplayTree();
					VerifyBidIDs();
				}

				// get the bid of the agent involved in the transaction
				XorBid bid = tr.bid;
				// remove the bid
				log( 2, "removing bid for agent " + bid.agent_id );
				tree.RemoveBid( bid.agent_id );
				if( DEBUG )
				{
					tree.LogRootStates();
					tree.DisplayTree();
				}
				// retracting his bid caused surplus to change in this amount
				log( 2, "surplus w/o bid from agent " + tr.bid.agent_id + ": " + tree.GetSurplus() );
				// Example: total surplus 10, and 7 without agent A's bid, gives A a contribution
				// of 3.
				surplusContribution.put( bid.agent_id, new Double( totSurplus - tree.GetSurplus() ) );
				totSurplusContribution += ( totSurplus - tree.GetSurplus() );
				log( 2, "surplus contribution from agent " + tr.bid.agent_id + ": " + (totSurplus - tree.GetSurplus()) );
				// restore the bid
				log( 2, "restoring bidID " + bid.bid_id + " from agent " + bid.agent_id );
				tree.InsertBid( bid );
			}

			// shift each price by the surplus share proportional to the agent's surplus contribution
			if( totSurplusContribution > 0 )
			{
				log( 2, "recalculating prices given surplus contribution" );
				// for each transaction
				ListIterator it2 = trans.listIterator();
				while( it2.hasNext() )
				{
					XorTransaction tr = (XorTransaction)it2.next();
					Price oldPrice = new Price( tr.price.getprice() );
					// buyer: price is lowered
					if( tr.buyerID.intValue() > 0 )
					{
						// This runs after every bid was restored. Example: surplus 10, total
						// contribution 8, buyer contribution 4, so the price drops by 10/8*4 = 5.
						// The shares add up to the whole surplus.
						tr.price = new Price( tr.price.getprice() - tree.GetSurplus()/totSurplusContribution * ((Double)surplusContribution.get(tr.buyerID)).doubleValue() );
						log( 2, "price from BUYER agent " + tr.bid.agent_id + " changed " + oldPrice.getprice() + "->" + tr.price.getprice() );
					}
					// seller: price is raised
					else if( tr.sellerID.intValue() > 0 )
					{
						// The same share as for buyers, but added, because a seller receives the
						// price.
						tr.price = new Price( tr.price.getprice() + tree.GetSurplus()/totSurplusContribution * ((Double)surplusContribution.get(tr.sellerID)).doubleValue() );
						log( 2, "price from SELLER agent " + tr.bid.agent_id + " changed " + oldPrice.getprice() + "->" + tr.price.getprice() );
					}
				}
			}
			else
				log( 2, "no surplus, prices not changed" );

			// move the matched bids into ClearedBids and remove them from the book
			if( removeMatchingBids )
			{
				log( 2, "deleting bids that matched" );

				// for each transaction
				ListIterator it3 = trans.listIterator();
				while( it3.hasNext() )
				{
					XorTransaction tr = (XorTransaction)it3.next();

					XorBid b = tr.bid;
					log( 2, "Inserting bidID " + tr.bid.bid_id + " from agent " + tr.bid.agent_id + " into ClearedBids" );
					// The cleared bid is left holding a single zero-quantity point at price 0
					// before it is stored in ClearedBids.
					b.bidArray = new XorPoint[1];
					b.bidArray[0] = new XorPoint( 0, new Price(0.0F), b );
					b.bidString = b.activeBidString();
					ClearedBids.put( tr.bid.agent_id, b );

					// Quotes are not rebuilt per removal. They are rebuilt once after the loop.
					removeBid( b.agent_id.intValue(), false );
					log( 2, "removed bid from agentID " + tr.bid.agent_id );
				}

				UpdateNonAnonymousQuotes( null );
			}
			else
				log( 2, "matching bids are not deleted" );

			int transactedQty = 0;
			ListIterator it4 = trans.listIterator();
			while( it4.hasNext() )
			{
				XorTransaction tr = (XorTransaction)it4.next();
				// Only transactions with a nonzero buyerID count toward the traded quantity.
				if( tr.buyerID.intValue() != 0 )
					transactedQty += tr.quantity.intValue();
			}
			log( 2, "transactedQty= " + transactedQty );
		}

		ret = new Vector(trans.size(),0);
		ListIterator it5 = trans.listIterator();
		while( it5.hasNext() )
		{
			XorTransaction tr = (XorTransaction)it5.next();
			log( 2, tr.toXMLString() );
			ret.add( tr );
		}

		log( 2, "TIME: Clearing took " + ((new TimeStamp()).longValue() - init) + " milliseconds" );
		return( ret );
	}


	/**
	 * Turns an XOR bid into an OR-style PQ bid made of quantity increments. Example: points (2
	 * units, pay 20) and (5 units, pay 40) give increments (2 at 10) and (3 at 8). The unit price
	 * divides by the point's full quantity, not by the increment.
	 */
	private PQBid transformXorToPq( XorBid b )
	{
		PQBid pq = null;
		try
		{
			// The bid is copied through its XML string so that the sort below does not reorder b.
			XorBid xor = new XorBid( b.toXMLString() );
			// sort xor
			Arrays.sort( xor.bidArray, XorPoint.compSignQtyRelPrice );

			pq = new PQBid();

			log( 2, "transformXorToPq, transforming XORs to ORs" );

			// different point ranges
			int i=0;
			// cummulative 'worth' until the i-th range
			int totalQ = 0;
			// first pass, positive values
			while( i<xor.bidArray.length && xor.bidArray[i].quantity>0 )
			{
				XorPoint point = xor.bidArray[i];
				// 'worth' of the i-th range as represented in the original XOR bid
				int newQ = point.quantity-totalQ;
				// if the 'worth' is positive, we need to add this point to the OR bid
				if( newQ>0 )
				{
					// unit price for this range for the PQ bid
					Price price = new Price( point.getpayment().getprice()/point.quantity );
					pq.addPoint( newQ, price );

					// the quantity covered so far is this point's
					totalQ = point.quantity;
				}
				i++;
			}
			// second pass, negative values
			i=xor.bidArray.length-1;
			totalQ = 0;
			// Sell points are read from the end of the array. Example: (-1 unit, pay -5) gives an
			// increment of -1 at price 5.
			while( i>=0 && xor.bidArray[i].quantity<0 )
			{
				XorPoint point = xor.bidArray[i];
				// 'worth' of the i-th range as represented in the original XOR bid
				int newQ = point.quantity-totalQ;
				// if the 'worth' is negative, we need to add this point to the OR bid
				if( newQ<0 )
				{
					// unit price for this range for the PQ bid
					// NOTE: We transform this sell order:
					//		Y (sellbid) <= k*X (buybid); 		k>0
					// to this buy order:
					//		X*k (neg buybid) <= Y*1 (neg sellbid); 		k>0
					//	by changing the signs of the values and making the value of X non-negative. Note that the
					//		we reversed the buy and sell sides. Since Y is per unit, and different for each interval, we must only
					//	reverse each interval separately!
					Price price = new Price( Math.abs(point.getpayment().getprice()/point.quantity) );
					pq.addPoint( newQ, price );

					// the quantity covered so far is this point's
					totalQ = point.quantity;
				}
				i--;
			}

			pq.agent_id = xor.agent_id;

			log( 2, "bid transformed " + xor.activeBidString() + " -> " + pq.activeBidString() );
		}
		catch( Exception e )
		{
			log( 1, "ERROR: " + e.toString() );
			System.exit(-1);
		}

		return( pq );
	}


	/**
	 * Dispatches on quoteType. For an unknown type it logs an error and returns null.
	 */
	public String getQuoteString()
	{
		String r = null;
		log( 2, "entering getQuoteString()" );
		long init = (new TimeStamp()).longValue();

		if( quoteType == NON_DIV )
		{
			r = tree.GetNonDivQuoteString( this.quotequantity );
		}
		else if( quoteType == DIV )
		{
			r = GetDivQuoteString();
		}
		else if( quoteType == NON_DIV_ALL )
		{
			r = tree.GetNonDivQuoteString();
		}
		else if( quoteType == NON_DIV_ALL_CONSISTENT )
		{
			r = tree.GetNonDivQuoteStringConsistent();
		}
		else
			log( 1, "ERROR: illegal quoteType == " + quoteType );

		log( 2, "TIME: Quote calculation took " + ((new TimeStamp()).longValue() - init) + " milliseconds" );
		log( 2, "quote = " + r );
		log( 2, "exiting getQuoteString()" );
		return( r );
	}

	public Hashtable GetNonDivQuote()
	{
		return( tree.GetNonDivQuote() );
	}

	public String getQuoteString( float delta )
	{
		String r = null;
		log( 2, "entering getQuoteString(float delta)" );
		long init = (new TimeStamp()).longValue();

		if( quoteType == NON_DIV )
		{
			r = tree.GetNonDivQuoteString( this.quotequantity );
		}
		else if( quoteType == DIV )
		{
			r = GetDivQuoteString( delta );
		}
		else if( quoteType == NON_DIV_ALL )
		{
			r = tree.GetNonDivQuoteString();
		}
		else if( quoteType == NON_DIV_ALL_CONSISTENT )
		{
			r = tree.GetNonDivQuoteStringConsistent();
		}
		else
			log( 1, "ERROR: illegal quoteType == " + quoteType );

		log( 2, "quote = " + r );
		log( 2, "TIME: Quote calculation took " + ((new TimeStamp()).longValue() - init) + " milliseconds" );
		log( 2, "exiting getQuoteString(float delta)" );
		return( r );
	}



	/**
	 * Returns one quote string per agent in dataEntries. It is empty unless non-anonymous quotes
	 * or hypothetical quantity won are enabled.
	 */
	public Hashtable getAgentQuoteStrings( float delta )
	{
		log( 2, "entering getAgentQuoteStrings()" );
		long init = (new TimeStamp()).longValue();

		Hashtable ret = new Hashtable();

		if( nonAnonymousQuote || includeHQWinQuote )
		{
			HashMap hqw = new HashMap();
			if( includeHQWinQuote )
			{
				log( 2, "adding hqw for each agent" );
				ArrayList trans = tree.GetUnpricedTransactions( new TimeStamp() );
				if( trans==null || trans.size()==0 )
					log( 2, "no transactions found, no hqw" );
				else
				{
					// for each transaction
					ListIterator it = trans.listIterator();
					while( it.hasNext() )
					{
						XorTransaction tr = (XorTransaction)it.next();
						// Buyers get a positive quantity and sellers a negative one.
						if( tr.buyerID.intValue() > 0 )
							hqw.put( tr.buyerID, tr.quantity );
						if( tr.sellerID.intValue() > 0 )
							hqw.put( tr.sellerID, new Integer( -tr.quantity.intValue() ) );
					}
				}
			}

			// start adding pointLists
			String generalQuote = null;
			log( 2, "adding pointLists for each agent" );
			Iterator it = dataEntries.values().iterator();
			while( it.hasNext() )
			{
				AgentDataEntry ade = (AgentDataEntry)it.next();
				XorBid bid = (XorBid)ade.bid;
				String s = "";
				if( nonAnonymousQuote )
				{
					s += (String)nonAnonymousQuotes.get(bid.agent_id);
					log( 2, "agentID " + bid.agent_id + ", adding non-anonymous quote excluding its bidID=" + bid.bid_id );
				}
				else
				{
					// When quotes are anonymous, the general quote is computed at most once and
					// shared by every agent.
					if( generalQuote == null )
						generalQuote = getQuoteString( delta );
					s += generalQuote;
					log( 2, "agentID " + bid.agent_id + ", adding general quote" );
				}
				if( includeHQWinQuote )
				{
					s += "<hypotheticalQuantityWon>";
					// Agents that appear in no transaction get 0.
					if( hqw.get(bid.agent_id) != null )
					{
						s += hqw.get(bid.agent_id);
						log( 2, "agentID " + bid.agent_id + ", adding hqw= " + hqw.get(bid.agent_id) );
					}
					else
					{
						s += "0";
						log( 2, "agentID " + bid.agent_id + ", adding hqw= " + 0 );
					}
					s += "</hypotheticalQuantityWon>";
				}
				ret.put( bid.agent_id, s );
			}
		}

		log( 2, "TIME: Quote calculation took " + ((new TimeStamp()).longValue() - init) + " milliseconds" );
		log( 2, "exiting getQuoteStrings()" );
		return( ret );
	}


	// currently always 0
	public int getHQW( int agentId )
	{
		log( 2, "hqw for agent " + agentId + "= " + 0 );
		return( 0 );
	}


	public String GetDivQuoteString()
	{
		log( 2, "entering getDivQuoteString()" );
		String s = pqBook.getQuoteString();
		log( 2, "exiting getDivQuoteString()" );
		return( s );
	}

	public String GetDivQuoteString( float delta )
	{
		log( 2, "entering getDivQuoteString(float delta)" );
		String s = pqBook.getQuoteString( delta );
		log( 2, "exiting getDivQuoteString(float delta)" );
		return( s );
	}


	public void logBids()
	{
		pqBook.logBids();
	}


	/**
	 * Checks that dataEntries and the tree's root states hold the same bids and agents. Any
	 * mismatch ends the process.
	 */
	public void VerifyBidIDs()
	{
		log( 2, "entering VerifyBidIDs()" );
		// get all the bid IDs in the tree
		HashMap bidIDs = tree.GetBidIDsInRootStates();
		HashMap agentIDs = tree.GetAgentIDsInRootStates();

		log( 2, "verifying " + dataEntries.size() + " bids" );

		Iterator dataIt = dataEntries.values().iterator();
		while( dataIt.hasNext() )
		{
			Bid bid = ((AgentDataEntry)dataIt.next()).bid;
			Integer bid_id = bid.bid_id;
			Integer agent_id = bid.agent_id;

			log( 2, "verifying bidID " + bid_id + " from agentID " + agent_id );
			if( bidIDs.get( bid_id ) == null )
			{
				log( 2, "ERROR: dataEntries has bidID " + bid_id + " but solutionRoot doesn't");
				log( 1, "ERROR: dataEntries has bidID " + bid_id + " but solutionRoot doesn't");
				System.exit( -1 );
			}
			if( agentIDs.get( agent_id ) == null )
			{
				log( 2, "ERROR: dataEntries has agentID " + agent_id + " but solutionRoot doesn't");
				log( 1, "ERROR: dataEntries has agentID " + agent_id + " but solutionRoot doesn't");
				System.exit( -1 );
			}
		}

		Iterator bidIt = bidIDs.values().iterator();
		while( bidIt.hasNext() )
		{
			// bid_id -1 marks the neutral bid, which has no entry in dataEntries.
			XorBid bid = (XorBid)bidIt.next();

			// if this is not the neutral bid
			if( bid.bid_id.intValue() != -1 )
			{
				if( dataEntries.get( bid.agent_id ) == null )
				{
					log( 2, "ERROR: solutionRoot has bidID " + bid.bid_id + " but dataEntries doesn't");
					log( 1, "ERROR: solutionRoot has bidID " + bid.bid_id + " but dataEntries doesn't");
					System.exit( -1 );
				}
			}
		}

		Iterator agentIt = agentIDs.values().iterator();
		while( agentIt.hasNext() )
		{
			XorBid bid = (XorBid)agentIt.next();

			// if this is not the neutral bid
			if( bid.bid_id.intValue() != -1 && dataEntries.get( bid.agent_id )==null )
			{
				log( 2, "ERROR: solutionRoot has bidID " + bid.bid_id + " but dataEntries doesn't");
				log( 1, "ERROR: solutionRoot has bidID " + bid.bid_id + " but dataEntries doesn't");
				System.exit( -1 );
			}
		}
		log( 2, "exiting VerifyBidIDs()" );
	}
}
