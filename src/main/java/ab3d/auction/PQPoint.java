package ab3d.auction;

import java.io.Serializable;

/**
 * One point of a PQ bid: a quantity whose sign gives the side (buy +, sell -) and a unit price.
 * Natural ordering: buys before sells, then the higher price first.
 */
public class PQPoint extends Point implements Comparable, Serializable
{
    static final long serialVersionUID = 1L;

    protected int quantity;
    protected Price price;
    public PQBid parent;

    public PQPoint()
    {
        this(0, new Price(0.0), null);
    }

    public PQPoint(int q, Price p)
    {
        this(q, p, null);
    }

    public PQPoint(int q, Price p, PQBid bid)
    {
        quantity = q;
        price = p;
        parent = bid;
    }

    public Price getprice()
    {
        return price;
    }

    public int getquantity()
    {
        return quantity;
    }

    /** Units are divisible: q units (of the point's sign) are taken off the point. */
    public void transact(int q)
    {
        quantity -= q;
    }

    /** 1 when this price is higher than the other's, -1 when lower, 0 when equal. */
    public int comparePrice(PQPoint other)
    {
        return Integer.signum(price.compareTo(other.price));
    }

    public String toQPString()
    {
        return "(" + quantity + " " + price.doubleValue() + ")";
    }

    public int compareTo(Object o)
    {
        PQPoint other = (PQPoint)o;
        if ((quantity > 0) != (other.quantity > 0))
            return quantity > 0 ? -1 : 1;
        int c = other.price.compareTo(price);
        if (c != 0)
            return c;
        return other.quantity - quantity;
    }
}
