/*
 * Wraps a millisecond count in a Long, built from the current clock, a Date, a number or a decimal
 * string. It offers arithmetic, ordering and numeric conversions on that value. Sums and
 * differences return new TimeStamp objects, and serialization uses the default field layout.
 */
package ab3d.util;

import ab3d.auction.AuctionComparable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

public class TimeStamp implements Comparable, AuctionComparable, Serializable {
    
    public Long ts;
    
    public TimeStamp() {
        ts = new Long(new Date().getTime());
    }

    public TimeStamp(Date d) {
        ts = new Long(d.getTime());
    }

    public TimeStamp(java.lang.Long l) {
        ts = l;
    }

    public TimeStamp(java.lang.Integer i) {
        ts = new Long(i.longValue());
    }

    public TimeStamp(long l) {
        ts = new Long(l);
    }
    public TimeStamp(int i) {
	ts = new Long(i);
    }
    /**
     * A string that is not a decimal long, such as "12.5", throws NumberFormatException.
     */
    public TimeStamp(String s) {
	ts = new Long(s);
    }
    public Long getTimestamp() {
	return ts;
    }

    public Float toFloat() {
	return new Float(this.toString());
    }

    public Double toDouble() {
	return new Double(this.toString());
    }

    /**
     * Integer division truncates toward zero: 1999 gives 1, and -1500 gives -1.
     */
    public long getTimestampInSecs() {
	return ts/1000;
    }

    /**
     * Returns this minus other, so an earlier this gives a negative value; the static form below
     * computes t1 minus t2.
     */
    public TimeStamp diff(TimeStamp other) {
	return new TimeStamp(this.ts - other.longValue());
    }

    public static TimeStamp diff(TimeStamp t1, TimeStamp t2) {
	return new TimeStamp(t1.longValue() - t2.longValue());
    }

    public static TimeStamp sum(TimeStamp t1, TimeStamp t2) {
	return new TimeStamp(t1.longValue() + t2.longValue());
    }
    public TimeStamp sum(TimeStamp other) {
	return new TimeStamp(this.ts + other.longValue());
    }

    public long longValue() {
	return ts.longValue();
    }

    public String toString() {
	return ts.toString();
    }
    public boolean before(TimeStamp other) {
	return ts.compareTo(other.ts) < 0;
    }

    public boolean after(TimeStamp other) {
	return ts.compareTo(other.ts) > 0;
    }


    // orders timestamps by their value
    public int compareTo(Object other) {
	// Throws ClassCastException if other is not a TimeStamp, and NullPointerException if other is
	// null.
	return ts.compareTo(((TimeStamp)other).ts);
    }

    private void writeObject( ObjectOutputStream aOutputStream ) throws IOException 
    {
        aOutputStream.defaultWriteObject();
    } 
 
    private void readObject( ObjectInputStream aInputStream ) throws Exception {
        aInputStream.defaultReadObject();
    }
}
