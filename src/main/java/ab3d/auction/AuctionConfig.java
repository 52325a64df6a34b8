package ab3d.auction;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The parameters of an auction script. Each parameter is a public field of the same name, so a
 * set<name>=<value> action reaches it by name; raw_values keeps every value as given.
 */
public class AuctionConfig
{
    /** earliest, uniform or bbvickrey */
    public String matching_fn = "earliest";
    /** the weight of the buy price in a uniform clear */
    public float pricing_k = 0.5F;
    /** pq, xor or ma */
    public String auction_bid_language = "pq";
    /** ascending, descending, or anything else for no check */
    public String bid_dominance_buy = "none";
    public String bid_dominance_sell = "none";
    /** 1: a new bid must keep what the agent wins at the last ask quote */
    public int bid_btq = 0;
    /** 1: units count against the ask quote only when priced above it */
    public int bid_btq_strict = 0;
    /** how far the published quotes lie beyond the best offers */
    public float bid_btq_delta = 0.0F;
    /** divisible, nondiv, nondiv_all or nondiv_all_consistent */
    public String xor_quote_type = "nondiv_all";
    public int xor_quote_quantity = 1;
    public int quote_non_anonymous = 0;
    public int quote_include_hqw = 0;
    /** ':'-separated IDs of the agents that may buy, and that may sell */
    public String buyers = "";
    public String sellers = "";

    public AuctionDirectory directory = new AuctionDirectory();
    public Hashtable raw_values = new Hashtable();

    public AuctionConfig(Hashtable values) throws IllegalAuctionParametersException
    {
        validateValues(values);
        setupDirectory(null);
    }

    /** The field of a parameter; the directory and raw_values are not parameters. */
    private Field field(String name) throws NoSuchFieldException
    {
        Field f = getClass().getField(name);
        if (f.getType() == AuctionDirectory.class || f.getType() == Hashtable.class)
            throw new NoSuchFieldException(name);
        return f;
    }

    private static Object parse(Field f, String value)
    {
        if (f.getType() == int.class)
            return Integer.valueOf(value.trim());
        if (f.getType() == float.class)
            return Float.valueOf(value.trim());
        return value.trim();
    }

    /** Is name a parameter, and value one of its type? */
    public boolean validateValue(String name, String value)
    {
        try {
            parse(field(name), value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Check and set each name -> value. */
    public void validateValues(Hashtable values) throws IllegalAuctionParametersException
    {
        for (Enumeration e = values.keys(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            String value = (String)values.get(name);
            try {
                Field f = field(name);
                f.set(this, parse(f, value));
            } catch (Exception ex) {
                throw new IllegalAuctionParametersException("illegal auction parameter " + name + "=" + value);
            }
            raw_values.put(name, value);
        }
    }

    /** The directory d (a new one if null) with the buyers and sellers let buy and sell. */
    public void setupDirectory(AuctionDirectory d)
    {
        directory = d == null ? new AuctionDirectory() : d;
        StringTokenizer st = new StringTokenizer(buyers, ":");
        while (st.hasMoreTokens())
            directory.letBuy(Integer.parseInt(st.nextToken().trim()));
        st = new StringTokenizer(sellers, ":");
        while (st.hasMoreTokens())
            directory.letSell(Integer.parseInt(st.nextToken().trim()));
    }
}
