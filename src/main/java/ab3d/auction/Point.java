package ab3d.auction;

import java.io.Serializable;

/**
 * One point of a point bid: a quantity whose sign gives the side (buy +, sell -) and a price.
 * PQPoint holds a unit price, XorPoint the total payment.
 */
public abstract class Point implements Serializable
{
    static final long serialVersionUID = 1L;
}
