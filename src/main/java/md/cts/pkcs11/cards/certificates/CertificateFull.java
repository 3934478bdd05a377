package md.cts.pkcs11.cards.certificates;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A certificate object of a token, with whether a private key of the same CKA_ID is present.
 */
public final class CertificateFull {

    private static final Logger logger = LoggerFactory.getLogger(CertificateFull.class);

    private final byte[] der;
    private final X509Certificate cert;
    private final boolean privateKeyPresent;

    /** The CKA_VALUE of the object; cert stays null when it is no X.509 certificate. */
    public CertificateFull(byte[] der, boolean privateKeyPresent) {
        this.der = der;
        this.privateKeyPresent = privateKeyPresent;
        X509Certificate parsed = null;
        try {
            parsed = new X509Certificate(der);
        } catch (CertificateException | RuntimeException e) {
            logger.warn("certificate object not readable: {}", e.getMessage());
        }
        cert = parsed;
    }

    public boolean isPrivateKeyPresent() {
        return privateKeyPresent;
    }

    public boolean hasCert() {
        return cert != null;
    }

    public X509Certificate getCert() {
        return cert;
    }

    /** Writes the certificate as DER; false when it could not be written. */
    public boolean save(String path) {
        try {
            Files.write(Paths.get(path), der);
            return true;
        } catch (IOException e) {
            logger.error("", e);
            return false;
        }
    }
}
