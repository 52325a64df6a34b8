package ab3d.auction.multiAttribute;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds a min-cost-flow graph with vertex 0 as source and 1 as sink. Each trader gets a vertex as
 * a buyer and another as a seller, numbered from 2 in order of first appearance.
 */
public class MatchingSolver{
	HashMap BuyerIdtoVind;
	HashMap SellerIdtoVind;
	HashMap VindtoTid;
	int vertexCnt;
	CostFlowGraph cfg=new CostFlowGraph();
	HashMap matches;
	private static final int SOURCE=0;
	private static final int SINK=1;


	public MatchingSolver() {
		vertexCnt=2;//0 source, 1 sink
		// This return arc from sink to source closes the network into a circulation. Its unbounded
		// capacity leaves the trader arcs as the only limit on flow.
		cfg.addArc(SINK,SOURCE,0.0,Integer.MAX_VALUE);
		matches=new HashMap();
		BuyerIdtoVind=new HashMap();
		SellerIdtoVind=new HashMap();
		VindtoTid=new HashMap();
	}
	
	public void addMatch(OfferMatch match) {
		Integer buyerId=new Integer(match.getBuyerId());
		Integer sellerId=new Integer(match.getSellerId());
		
		// matches maps seller id to a map from buyer id to OfferMatch. solve reads the matches
		// back through it.
		HashMap sellerMatches=(HashMap)matches.get(sellerId);
		Integer sellerInd=(Integer)SellerIdtoVind.get(sellerId);
		Integer buyerInd=(Integer)BuyerIdtoVind.get(buyerId);
		if(sellerMatches==null || sellerInd==null){
			//new seller
			sellerInd=addVertex(sellerId,SellerIdtoVind);
			int sellerQ=match.getSellPQ().getquantity();
			// Seller-to-sink capacity is the seller's quantity, which caps the total units sold.
			cfg.addArc(sellerInd,SINK,0.0,sellerQ);
			sellerMatches=new HashMap();
			System.out.println("put seller:"+sellerId);
			matches.put(sellerId,sellerMatches);
		}
		if(buyerInd==null){
			//new buyer
			buyerInd=addVertex(buyerId,BuyerIdtoVind);
			int buyerQ=match.getBuyPQ().getquantity();
			// Source-to-buyer capacity is the buyer's quantity, which caps the total units bought.
			cfg.addArc(SOURCE,buyerInd,0.0,buyerQ);
		}
		
		double surplus=match.getPriceSurplus().toDouble();

		// Per-unit cost is the price surplus. Capacity is unbounded, so only the two trader arcs
		// bound this pair's flow.
		cfg.addArc(buyerInd,sellerInd,surplus,Integer.MAX_VALUE);
		sellerMatches.put(buyerId,match);
	}
	
	public ArrayList solve() throws Exception {
		// This list shadows the matches field; lookUpMatch still reads the field.
		ArrayList matches=new ArrayList();
		// returns the optimal allocation flows on the graph
		double[] alloc = cfg.solve();
		for (int i=0; i<alloc.length; i++) {
			// skip arcs without flow and arcs leaving the source or sink
			if (alloc[i] == 0) continue;
			int fromVertex = cfg.getFromIndex(i);
			if (fromVertex == SOURCE || fromVertex == SINK) continue;
			// therefore fromVertex is a buyer
			int toVertex = cfg.getToIndex(i);
			if (toVertex == SINK) continue;
			System.out.println("fromV:"+fromVertex+" toV:"+toVertex);
			// therefore toVertex is a seller
			Integer buyerId=(Integer)VindtoTid.get(new Integer(fromVertex));
			Integer sellerId=(Integer)VindtoTid.get(new Integer(toVertex));
			OfferMatch om=lookUpMatch(buyerId,sellerId);
			om.setMatchedQuantity((int)Math.round(alloc[i]));
			matches.add(om);
		}
		return matches;
	}
	
	private OfferMatch lookUpMatch(Integer buyerId,Integer sellerId){
		System.out.println("sellerID:"+sellerId);
		HashMap sellerMatches=(HashMap)matches.get(sellerId);
		return (OfferMatch)sellerMatches.get(buyerId);
	}
	
	private Integer addVertex(Integer traderId,HashMap idtoVind){
		Integer vInd=new Integer(vertexCnt++);
		idtoVind.put(traderId,vInd);
		VindtoTid.put(vInd,traderId);
		return vInd;
	}

}
