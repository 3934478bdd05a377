package md.cts.pkcs11.cards.certificates;

import iaik.x509.X509Certificate;

/**
 * A certificate object of a token, with whether a private key of the same CKA_ID is present.
 */
public final class CertificateFull {

    public boolean isPrivateKeyPresent() {
        throw new UnsupportedOperationException("issue 3");
    }

    public boolean hasCert() {
        throw new UnsupportedOperationException("issue 3");
    }

    public X509Certificate getCert() {
        throw new UnsupportedOperationException("issue 3");
    }

    /** Writes the certificate as DER; false when it could not be written. */
    public boolean save(String path) {
        throw new UnsupportedOperationException("issue 3");
    }
}
