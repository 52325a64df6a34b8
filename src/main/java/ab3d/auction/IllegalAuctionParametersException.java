/*
 * Checked exception for rejected auction parameters, with or without detail text.
 */
package ab3d.auction;

public class IllegalAuctionParametersException extends Exception {
	public IllegalAuctionParametersException(String s) {
		super(s);
	}

	public IllegalAuctionParametersException() {
		super();
	}
}
