/*
 * Holds the short element and attribute names of the multi-attribute XML format, such as R for a
 * range and V for a point. OFFERSET_TYPE and ATTR_DATA_TYPE share the string T and are told apart
 * only by the element that carries them.
 */
package ab3d.auction.multiAttribute;

public interface XMLConstants 
{
    public static final String PQString = "PQ";
    public static final String RangeValue     = "R";
    public static final String PointValue     = "V";
    public static final String EnumeratedValues     = "EV";
    public static final String Attribute      = "A";

    public static final String Offer          = "O";
    public static final String OfferSet       = "OS";

    // Attribute values
    public static final String ATTR_ID = "ID";
    public static final String ATTR_DATA_TYPE = "T";

    // offer values
    public static final String Price = "P";
    public static final String Quantity = "Q";

    // offer set values
    public static final String OFFERSET_TYPE = "T"; // also attribute "data type"

    /**
     * Values of the offer set type attribute, marking a buy or a sell set.
     */
    public static final String TYPE_BUY  = "B";
    public static final String TYPE_SELL = "S";

}
