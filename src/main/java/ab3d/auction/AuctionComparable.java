package ab3d.auction;

/** A value that auction predicates compare: a time or a price. */
public interface AuctionComparable
{
    Double toDouble();
}
