/*
 * Stand-in for iaik.asn1.DerInputException: the input is not the DER encoding that was expected.
 */
package iaik.asn1;

import java.io.IOException;

public class DerInputException extends IOException {

    public DerInputException(String message, Throwable cause) {
        super(message, cause);
    }
}
