/*
 * Turns an exception from XAdES verification into an OperationFailedException whose code names the
 * first recognised reason in its cause chain. It also keeps the signature id, a detail text, and
 * whether any link of the chain was a counter-signature failure. Callers build the exception with
 * of and read those values back later with find, detail and isCounterSignature. The readers give
 * null or false for any exception that of did not build.
 */
package md.cts.pkcs11.providers.workers.signatures;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import xades4j.providers.CertificateValidationException;
import xades4j.verification.CounterSignatureVerificationException;
import xades4j.verification.ReferenceValueException;
import xades4j.verification.SignatureValueException;

/**
 * What a failed XAdES verification tells: the failing signature, the detail, and whether a
 * counter-signature failed.
 */
public final class XadesSignatureFailure {

    private XadesSignatureFailure() {
    }

    /**
     * Private subclass, so the three readers can tell an exception made by of from any other by
     * its type alone.
     */
    private static final class Failure extends OperationFailedException {

        private final String signatureId;
        private final String detail;
        private final boolean counterSignature;

        /**
         * Code and cause go to the parent; the other three values can only be reached through the
         * static readers.
         */
        Failure(String code, String signatureId, String detail, boolean counterSignature, Throwable cause) {
            super(code, cause);
            this.signatureId = signatureId;
            this.detail = detail;
            this.counterSignature = counterSignature;
        }
    }

    /**
     * The failure of the signature with this id: the code and detail of the first known reason
     * in the cause chain (for a changed file, its name).
     */
    public static OperationFailedException of(String signatureId, Throwable ex) {
        String code = "exception.signatures.verification.failed";
        String detail = ex.getMessage();
        boolean counterSignature = false;
        boolean known = false;
        // Walks from ex down its causes. The counter-signature flag is gathered over the whole
        // chain, while code and detail come from the first recognised link, and known makes later
        // links skip that part.
        for (Throwable t = ex; t != null; t = t.getCause()) {
            counterSignature |= t instanceof CounterSignatureVerificationException;
            if (known) {
                continue;
            }
            known = true;
            if (t instanceof ReferenceValueException reference) {
                code = "exception.signatures.verification.reference_invalid";
                // Literal plus signs become %2B first so the form decoding keeps them: the URI
                // my+file%20v2.xml gives my+file v2.xml, not my file v2.xml.
                detail = URLDecoder.decode(reference.getReference().getURI().replace("+", "%2B"), StandardCharsets.UTF_8);
            } else if (t instanceof SignatureValueException) {
                code = "exception.signatures.verification.signature_invalid";
                detail = t.getMessage();
            } else if (t instanceof CertificateValidationException) {
                code = "exception.signatures.verification.certificate_invalid";
                detail = t.getMessage();
            } else {
                // For an unrecognised link, known is reset so the next cause is tested; if no link
                // is recognised, code and detail keep the generic values taken from ex.
                known = false;
            }
        }
        return new Failure(code, signatureId, detail, counterSignature, ex);
    }

    public static String find(OperationFailedException ex) {
        return ex instanceof Failure failure ? failure.signatureId : null;
    }

    public static String detail(OperationFailedException ex) {
        return ex instanceof Failure failure ? failure.detail : null;
    }

    public static boolean isCounterSignature(OperationFailedException ex) {
        return ex instanceof Failure failure && failure.counterSignature;
    }
}
