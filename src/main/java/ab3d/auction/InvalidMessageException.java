/*
 * Checked exception for a message that cannot be parsed or queued.
 */
package ab3d.auction;

public class InvalidMessageException extends Exception {
	
	public InvalidMessageException(String s) {
		super(s);
	}

	public InvalidMessageException() {
		super();
	}
}
