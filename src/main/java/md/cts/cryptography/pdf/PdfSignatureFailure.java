package md.cts.cryptography.pdf;

import md.cts.pkcs11.cards.exceptions.OperationFailedException;

public final class PdfSignatureFailure {

    private PdfSignatureFailure() {
    }

    public static String find(OperationFailedException ex) {
        throw new UnsupportedOperationException("issue 7");
    }
}
