package md.cts.cryptography.pdf;

import md.cts.pkcs11.cards.exceptions.OperationFailedException;

/**
 * A failed PDF signature verification: the failing signature's name and what failed, carried as
 * the cause of the OperationFailedException.
 */
public final class PdfSignatureFailure extends Exception {

    private final String signatureName;
    private final String detail;

    private PdfSignatureFailure(String signatureName, String detail, Throwable cause) {
        super(signatureName + ": " + detail, cause);
        this.signatureName = signatureName;
        this.detail = detail;
    }

    /** An OperationFailedException with the code, naming the signature and the detail. */
    public static OperationFailedException of(String code, String signatureName, String detail, Throwable cause) {
        return new OperationFailedException(code, new PdfSignatureFailure(signatureName, detail, cause));
    }

    static PdfSignatureFailure in(Throwable ex) {
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (t instanceof PdfSignatureFailure failure) {
                return failure;
            }
        }
        return null;
    }

    public static String find(OperationFailedException ex) {
        PdfSignatureFailure failure = in(ex);
        return failure == null ? null : failure.signatureName;
    }

    String getDetail() {
        return detail;
    }
}
