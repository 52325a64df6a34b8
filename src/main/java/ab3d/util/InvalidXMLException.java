/*
 * Checked exception raised when XML input cannot be read into fields.
 */
package ab3d.util;

public class InvalidXMLException extends Exception {
  public InvalidXMLException(String s) {
    super(s);
  }
  public InvalidXMLException() {
    super();
  }
}
