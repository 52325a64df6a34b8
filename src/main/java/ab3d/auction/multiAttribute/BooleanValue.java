/*
 * Wraps a boolean so it can be ordered, with false sorting before true. The string constructor
 * parses its text through Boolean, so any text other than "true" in any letter case gives false.
 */
package ab3d.auction.multiAttribute;

public class BooleanValue implements Comparable
{
	private boolean value;
	
	public BooleanValue(boolean i_value)
	{
		value = i_value;
	}
	
	public BooleanValue(String i_value)
	{
		Boolean b = null;
		try {
			b = new Boolean(i_value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		value = b.booleanValue();
	}
	
	public boolean booleanValue()
	{
		return value;
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object o)
	{
		BooleanValue other = (BooleanValue) o;
		if (other.value == this.value)
			return 0;
		else if (this.value) 
			return 1;
		else
			return -1;
	}
	
}
