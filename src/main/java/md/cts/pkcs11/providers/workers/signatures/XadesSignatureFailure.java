package md.cts.pkcs11.providers.workers.signatures;

import md.cts.pkcs11.cards.exceptions.OperationFailedException;

/**
 * What a failed XAdES verification tells: the failing signature, the detail, and whether a
 * counter-signature failed.
 */
public final class XadesSignatureFailure {

    private XadesSignatureFailure() {
    }

    public static String find(OperationFailedException ex) {
        throw new UnsupportedOperationException("issue 8");
    }

    public static String detail(OperationFailedException ex) {
        throw new UnsupportedOperationException("issue 8");
    }

    public static boolean isCounterSignature(OperationFailedException ex) {
        throw new UnsupportedOperationException("issue 8");
    }
}
