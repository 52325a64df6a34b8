/*
 * Checked exception for an invalid trigger, with or without detail text.
 */
package ab3d.auction;

public class InvalidTriggerException extends Exception {
	
	public InvalidTriggerException(String s) {
		super(s);
	}

	public InvalidTriggerException() {
		super();
	}
}
