/*
 * Pairs a bid and an ask Price for one quantity level of a quote; -1 on either side means no
 * price, which Quote skips when counting and writing.
 */
package ab3d.auction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class QuotePoint implements Serializable
{
  static final long serialVersionUID = 1L;

  public Price bidprice;
  public Price askprice;

  /**
   * Both sides point to one shared Price(-1) object.
   */
  QuotePoint()
  {
    bidprice = askprice = new Price(-1);
  }
  QuotePoint(Price _bp, Price _ap)
  {
    bidprice = _bp;
    askprice = _ap;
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
