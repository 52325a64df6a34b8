package ab3d.auction.multiAttribute;

import java.util.ArrayList;

import qs.Problem;
import qs.QSException;

/**
 * Builds a linear program with one equality row per vertex and one column per arc. Each column's
 * objective coefficient is the arc's surplus negated, and the column is bounded by 0 and the arc's
 * bound.
 */
public class CostFlowGraph {

	class Arc {
		int id;
		int from;	// from node index;
		int to;	// to node index;
		double surplus;		// objective function coefficient
		int bound;		// upperbound of flow
		
		Arc(int i_from, int i_to, double i_surplus, int i_bound) {
			from = i_from;
			to = i_to;
			surplus = i_surplus;
			bound = i_bound;
		}
	}
	
	class Vertex {
		int id;
		int index;
		
		Vertex(int i_id, int i_index) {
			id = i_id;
			index = i_index;
		}
	}
	
	int vertexCnt;
	ArrayList arcs = new ArrayList();	// of type Arc
	public final static int NO_BOUND = Integer.MAX_VALUE;
	/** QSopt's status of a problem solved to optimality */
	public final static int LP_OPTIMAL = 1;
	qs.Problem problem;
	
	public void addArc(int from, int to, double surplus, int bound) {
		Arc arc = new Arc(from,to,surplus,bound);
		arcs.add(arc);
		// vertexCnt holds the highest node index seen, not a count. generateLP adds one to turn it
		// into a row count.
		if (from>vertexCnt) {
			vertexCnt = from;
		}
		if (to>vertexCnt) {
			vertexCnt = to;
		}
	}
	
	public void generateLP() {
		problem = new qs.Problem("define");
		problem.change_objsense(1);
		/* qs assumes that the index starts from zero! */
		System.out.println("v count:"+vertexCnt);
		System.out.println("arcs:"+arcs.size());
		// Indices are zero based, so a highest index of 4 needs 5 rows.
		vertexCnt ++;
		double[] rhs = new double[vertexCnt];
		char[] sense = new char[vertexCnt];
		int arcsCnt = arcs.size();
		int[] matcnt = new int[arcsCnt];
		int[] matbgn = new int[arcsCnt];
		int[] matind = new int[arcsCnt*2];
		double[] matval = new double[arcsCnt*2];
		for (int i=0; i<rhs.length; i++) {
			rhs[i] = 0;
			sense[i] = 'E';
		}
		try
		{
			// matcnt and matbgn are still all zero here, so the rows start empty. The arc columns
			// added below fill in their coefficients.
			problem.add_rows(vertexCnt,matcnt,matbgn,null,null,rhs,sense,null);
		}
		catch (QSException qe)
		{
			qe.printStackTrace();
		}
		
		// initialize the matrix
		for (int i=0; i<arcsCnt; i++)
			matcnt[i] = 2;
		// Every column has exactly two entries, so column i starts at 2i. For example, column 3
		// starts at 6.
		matbgn[0] = 0;
		for (int i=1; i<arcsCnt; i++)
			matbgn[i] = matbgn[i-1]+matcnt[i-1];
		// For efficiency, it is better to use column representation 
		// (rather than row representation)
		for (int i=0; i<matval.length; i=i+2) {
			int ind = i/2;
			Arc a = (Arc) arcs.get(ind);
			matind[i] = a.from;
			matind[i+1] = a.to;
		}
		// Alternates -1, +1, -1, ... so each arc has -1 in its from row and +1 in its to row. With
		// zero right-hand sides and 'E' rows, inflow equals outflow at every vertex.
		matval[0] = -1;
		for (int i=1; i<matval.length; i++)
			matval[i] = -1*matval[i-1];

		double[] lower = new double[arcsCnt];
		double[] upper = new double[arcsCnt];
		String[] names = new String[arcsCnt];
		double[] obj = new double[arcsCnt];
		for (int i=0; i<arcsCnt; i++) {
			Arc a = (Arc) arcs.get(i);
			lower[i] = 0;
			// An arc added with NO_BOUND gets Integer.MAX_VALUE as a finite upper bound.
			upper[i] = a.bound;
			names[i] = "X"+String.valueOf(i);
			obj[i] = -1*a.surplus;
		}
		try
		{
			problem.add_cols(arcs.size(),matcnt,matbgn,matind,matval,obj,lower,upper,names);
		}
		catch (QSException qe)
		{
			qe.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the LP on each call. Returns null unless the solver reports it optimal. Otherwise it
	 * returns one flow value per arc, in the order the arcs were added.
	 */
	public double[] solve() {
		generateLP();
		try
		{
			problem.setparam(0, 1);
			problem.opt_primal();
		}
		catch( QSException qe )
		{
		qe.printStackTrace();
		}
		if( problem.get_status() != LP_OPTIMAL )
		{
		return null;
		}
		int nrows=problem.get_rowcount();
		double[] pi = new double[nrows];
		double[] slack = new double[nrows];
		int ncols = problem.get_colcount();
		double[] x = new double[ncols];
		double[] rc = new double[ncols];
		try
		{
			System.out.println("optimal value:"+problem.get_objval());
		}
		catch (QSException qe)
		{
			qe.printStackTrace();
		}
		try
		{
			problem.get_solution(x,pi,slack,rc);
		}
		catch (QSException qe)
		{
			qe.printStackTrace();
		}
		return x;
	}
	
	/**
	 * Arc numbers follow addArc order, matching positions in the array returned by solve.
	 */
	public int getFromIndex(int arc) {
		return ((Arc) arcs.get(arc)).from;
	}
	
	public int getToIndex(int arc) {
		return ((Arc) arcs.get(arc)).to;
	}
}
