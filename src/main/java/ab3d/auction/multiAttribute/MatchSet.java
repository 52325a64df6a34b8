/*
 * A sorted set of offer matches in ascending order of total surplus; matches with equal surplus
 * count as duplicates.
 */
package ab3d.auction.multiAttribute;

import java.util.TreeSet;

public class MatchSet extends TreeSet 
{
    public MatchSet()
    {
        super(new MatchComparator());
    }
}
