package ab3d.auction;

import java.io.Serializable;
import java.util.Comparator;

/**
 * One point of an XOR bid: a quantity whose sign gives the side, and a total payment. Natural
 * ordering uses compSignQtyRelPrice, so buys come before sells.
 */
public class XorPoint extends Point implements Comparable,Serializable
{
	static final long serialVersionUID = 1L;	//setting Serializable "version"

	//the xorbid point, i.e., only one unit (or possibly an amount of units determined
	//by the xorbid that this xorpoint was derived from) can be accepted at a time
    protected Price payment;
	
    protected int quantity;  //side represented by sign of q: buy =+, sell=-
	
    public XorBid parent;
	

    //for ordering assertions for dynamic programming solution of MCKP
    public static Xor_Comp compQty            = new Xor_Comp(0,1,0,0,0);
    /**
     * Buys come before sells (weight -10). On the same side, higher payment per unit comes first
     * (weight -1).
     */
    public static Xor_Comp compSignQtyRelPrice  = new Xor_Comp(0,0,0,-10,-1);
    /**
     * Ascending on both, with quantity weighted twice as heavily as payment.
     */
    public static Xor_Comp compQtyPrice  = new Xor_Comp(1,2,0,0,0);	
	
	public XorPoint() {
		payment = null;
		this.quantity = 0;
		this.parent=null;
	}
    public XorPoint(int q, Price p, XorBid XorBid){
    	payment = p;
    	this.quantity = q;
		this.parent=XorBid;
    }
    public XorPoint(XorPoint pt) {
    	payment = pt.payment;
    	this.quantity = pt.quantity;
		this.parent = pt.parent;
    }
    /**
     * Returns 0 when the point has no parent bid.
     */
    public int getAgentID(){
			if(parent == null)
				return 0;
			return parent.agent_id;
    }
    /**
     * All or nothing: only the full quantity can transact, and that leaves quantity at 0.
     */
    public void transact(int q) throws Exception
    {
        if (quantity != q)
        	throw  new Exception("xor point is not divisible");
        quantity -= q;
    }
    public void setpayment(Price p)
    {
    	payment = p;
    }
    /**
     * Payment per signed unit, e.g. payment 30 over quantity 3 gives 10. A sell point yields the
     * opposite sign to its payment.
     */
    public Price getprice()
    {
    	return new Price(payment.doubleValue()/quantity);
    }
    public Price getpayment()
    {return payment;}
    public void setquantity(int q){this.quantity=q;}
    public int getquantity()
    {return quantity;}
    public void print()
    {
    	System.out.println(payment+" "+quantity);
    }
    public String toQPString() {
    	String S = new String("(");
    	S += quantity + " ";
    	S += payment.doubleValue()+")";
    	return S;
    }

	public int compareTo(Object o){
		XorPoint other = (XorPoint)o;
		return compSignQtyRelPrice.compare(this,other);
	}
	public static class Xor_Comp implements Comparator {
		private int pOrder,qOrder,tOrder,qsOrder,rpOrder;
		public Xor_Comp(int pAscending,int qAscending,int tAscending,int qsAscending,int rpAscending) {
			pOrder = pAscending;
			qOrder = qAscending;
			tOrder = tAscending;
			qsOrder = qsAscending;
			rpOrder = rpAscending;

		}
		/**
		 * Default weights: descending payment, then time, then descending quantity, then sells
		 * before buys.
		 */
		public Xor_Comp() {
			pOrder = -4;
			tOrder = 3;
			qOrder = -2;
			qsOrder = -1;
			rpOrder = 0;	//relative price
		}
		public int compare(Object o1,Object o2) {
			XorPoint xor1 = (XorPoint) o1, xor2 = (XorPoint) o2;
			int P = xor1.getpayment().compareTo(xor2.getpayment());
			int Q = new Integer(xor1.getquantity()).compareTo(new Integer(xor2.getquantity()));
			int T,QS,RP;
			// Time counts only when both parents and both timestamps exist. Equal timestamps fall
			// back to bid_id.
			if(!(xor1.parent==null) && !(xor1.parent.timestamp==null) && !(xor2.parent==null) && !(xor2.parent.timestamp==null))
			{
			T = xor1.parent.timestamp.compareTo(xor2.parent.timestamp);
				if(T==0){
				T = xor1.parent.bid_id.compareTo(xor2.parent.bid_id);
				}
			}
			else
			{
				T=0;
			}
			if(xor1.quantity > 0 && xor2.quantity < 0)	//first one is a buy second a sell	
			  QS = 1;
			else if(xor1.quantity < 0 && xor2.quantity > 0) 	//first is sell and second is buy
			{
			  QS = -1;
			}

			else
			  QS = 0;	//both are buy or sell
			
			// Uses the absolute quantity, so side does not change the unit price. For example, 30
			// for 3 units (10) ranks below 25 for 2 units (12.5).
			if(xor1.getpayment().getprice()/Math.abs(xor1.quantity) > xor2.getpayment().getprice()/Math.abs(xor2.quantity))
			{
					RP = 1;
			}
            else if(xor1.getpayment().getprice()/Math.abs(xor1.quantity) < xor2.getpayment().getprice()/Math.abs(xor2.quantity))
			{
			  RP = -1;
			}

			else
			{
			  RP = 0;
			}

			//hash codes break ties between otherwise equal points
			int O = new Integer(o1.hashCode()).compareTo(new Integer(o2.hashCode()));
			// Doubling makes the weighted sum even. The hash term is only -1, 0 or 1, so it
			// decides the result only when the weighted sum is zero.
			int ret =2* (pOrder * P + qOrder * Q + tOrder * T + qsOrder * QS +rpOrder * RP) + O;
				return ret;
		}
		
	}

}
