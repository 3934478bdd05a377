package md.cts.cryptography.pdf;

import md.cts.pkcs11.cards.exceptions.OperationFailedException;

public final class PdfIntegrityFailure {

    private PdfIntegrityFailure() {
    }

    public static String find(OperationFailedException ex) {
        throw new UnsupportedOperationException("issue 7");
    }
}
