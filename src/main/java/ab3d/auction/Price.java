/*
 * Wraps a double price that can be ordered, compared as an AuctionComparable and serialized.
 * Static helpers pick the larger or smaller of two prices or blend them, and each treats a null
 * argument as absent.
 */
package ab3d.auction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;

public class Price implements Comparable, AuctionComparable, Serializable
{
  static final long serialVersionUID = 1L;

   protected double price;
  
  public Price() {
	  price = 0;
  }
   
  public Price (float p)
  {
	  price = p;
  }
  public Price (double p)
  {
	  price = p;
  }
  public Price(String S) throws NumberFormatException
  {
	  price = Double.parseDouble(S);
  }

  /**
   * Narrowing to float can lose precision in large or fine values.
   */
  public float getprice()
  {
    return new Double(price).floatValue();
  }
  
  public float floatValue()
  {
    return new Double(price).floatValue();
  }
  
  public int intValue()
  {
    return new Double(price).intValue();
  }
  
  public double doubleValue()
  {
    return price;
  }

  /**
   * If both are null the result is null, and on a tie P2 is returned.
   */
  public static Price max(Price P1, Price P2)
  {
    if(P1 == null)
      return(P2);
    if(P2 == null)
      return(P1);
    if(P1.compareTo(P2) > 0)
      return(P1);
    return(P2);
  }
  public Double toDouble()
  {
	  return new Double(price);
  }

  /**
   * k weights P1 and 1-k weights P2; for example, k = 0.25 with 100 and 200 gives 25 + 150 = 175.
   */
  public static Price linear_combination(Price P1, Price P2, float k)
  {
    if(P1 == null && P2 == null)
      return(null);
    if(P1 == null)
      return(P2);
    if(P2 == null)
      return(P1);
    return(new Price(k * P1.price + (1-k) * P2.price));
  }

  public static Price min(Price P1, Price P2)
  {
    if(P1 == null)
      return(P2);
    if(P2 == null)
      return(P1);
    if(P1.compareTo(P2) < 0)
      return(P1);
    return(P2);
  }

  /**
   * Throws ClassCastException for anything but a Price, and uses Double.compare, so -0.0 sorts
   * below 0.0.
   */
  public int compareTo(Object other) {
	  return Double.compare(this.price,((Price)other).doubleValue());
  }
    public String toString() {
        return new Double(price).toString();
    }
	/**
	 * The pattern is "#." followed by one 0 per place; with 2 places, 3.456 gives "3.46" and 0.5
	 * gives ".50", since # allows an empty integer part.
	 */
	public String toString(int numDecPlaces) {
		String str = "#.";
		int i;
		for (i=0;i<numDecPlaces;i++) str = str.concat("0");
		return new DecimalFormat(str).format(price);
	}
    private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
          //perform the default serialization for all non-transient, non-static fields
          aOutputStream.defaultWriteObject();
        }
    
          private void readObject(ObjectInputStream aInputStream) throws Exception {
             //always perform the default de-serialization first
             aInputStream.defaultReadObject();
           }        


}
