package ab3d.auction;

import java.util.Vector;

/**
 * @brief Describes a rule for accepting bids
 **/

public class BidRule extends Clause{

    public BidRule(Vector _predicates)
    {
        // Each predicate in the vector is linked back to this rule as its clause.
        super(_predicates);
    }

};
