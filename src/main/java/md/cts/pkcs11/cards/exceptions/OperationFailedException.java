package md.cts.pkcs11.cards.exceptions;

/**
 * A failed operation. The message is an error_messages code.
 */
public class OperationFailedException extends Exception {

    public OperationFailedException(String code) {
        super(code);
    }

    public OperationFailedException(String code, Throwable cause) {
        super(code, cause);
    }
}
