package md.cts.cryptography.pdf;

import md.cts.pkcs11.cards.exceptions.OperationFailedException;

/**
 * Reads the integrity detail (what no longer matches the signed bytes) from a failed PDF
 * verification.
 */
public final class PdfIntegrityFailure {

    private PdfIntegrityFailure() {
    }

    public static String find(OperationFailedException ex) {
        PdfSignatureFailure failure = PdfSignatureFailure.in(ex);
        return failure == null ? null : failure.getDetail();
    }
}
