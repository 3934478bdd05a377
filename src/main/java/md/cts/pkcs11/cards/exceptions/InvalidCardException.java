/*
 * Checked exception for a card that is not valid, with optional cause.
 */
package md.cts.pkcs11.cards.exceptions;

public class InvalidCardException extends Exception {

    public InvalidCardException(String message) {
        super(message);
    }

    public InvalidCardException(String message, Throwable cause) {
        super(message, cause);
    }
}
