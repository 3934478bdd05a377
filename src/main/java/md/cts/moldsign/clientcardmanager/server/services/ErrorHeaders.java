/*
 * Turns an OperationFailedException into the two header values the services send: a message key
 * taken from the exception, and the text that key maps to in the application's exception resource
 * bundle.
 */
package md.cts.moldsign.clientcardmanager.server.services;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import md.cts.moldsign.clientcardmanager.start.ClientCardManager;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ErrorHeaders {

    private static final Logger logger = LoggerFactory.getLogger(ErrorHeaders.class);

    private ErrorHeaders() {
    }

    static String code(final OperationFailedException ex) {
        final String code = ex.getMessage();
        // Make sure we have a valid code - if the exception does not provide the
        // message, revert to a generic code.
        return code != null && !code.isEmpty() ? code : "exception.general.unknown_problem";
    }

    static String message(final OperationFailedException ex) {
        final String code = code(ex);
        final ResourceBundle rb = ClientCardManager.exceptionBundle;
        try {
            // A key with no bundle entry is logged and returned as is, so both headers then carry
            // the same key, e.g. error and error-code are both x.y.
            return rb.getString(code);
        } catch (final MissingResourceException e) {
            logger.warn("No message for error key {}", code);
            return code;
        }
    }

}
