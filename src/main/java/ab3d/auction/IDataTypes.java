/*
 * Pairs six numeric data-type codes, 1 through 6, with the display labels for integer, text,
 * decimal, Boolean, date and monetary values.
 */
package ab3d.auction;

public interface IDataTypes {
	public static final int DATA_TYPE_INT = 1;

	public static final int DATA_TYPE_STRING = 2;

	public static final int DATA_TYPE_DECIMAL = 3;

	public static final int DATA_TYPE_BOOLEAN = 4;

	public static final int DATA_TYPE_DATE = 5;
	
	/**
	 * Each DISPLAY_ label belongs to the code with the same suffix, and no code uses zero.
	 */
	public static final int DATA_TYPE_MONEY = 6;

	public static final String DISPLAY_DATA_TYPE_INT = "integer numeric";

	public static final String DISPLAY_DATA_TYPE_STRING = "text";

	public static final String DISPLAY_DATA_TYPE_DECIMAL = "numeric";

	public static final String DISPLAY_DATA_TYPE_BOOLEAN = "Boolean";

	public static final String DISPLAY_DATA_TYPE_DATE = "date";
	
	public static final String DISPLAY_DATA_TYPE_MONEY = "monetary";
	
}
