/*
 * Checked exception for a rejected PIN, with an optional cause.
 */
package md.cts.pkcs11.cards.exceptions;

public class InvalidPinException extends Exception {

    public InvalidPinException(String message) {
        super(message);
    }

    public InvalidPinException(String message, Throwable cause) {
        super(message, cause);
    }
}
