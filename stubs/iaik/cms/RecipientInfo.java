/*
 * Stand-in for iaik.cms.RecipientInfo: one recipient of an EnvelopedData, on BouncyCastle.
 */
package iaik.cms;

import iaik.x509.X509Certificate;

import java.security.cert.CertificateEncodingException;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;

public class RecipientInfo {

    private final RecipientInformation info;

    RecipientInfo(RecipientInformation info) {
        this.info = info;
    }

    /** The recipient's id when this recipient is the given certificate, otherwise null. */
    public RecipientId isRecipientInfoFor(X509Certificate certificate) {
        try {
            RecipientId id = info.getRID();
            return id.match(new X509CertificateHolder(certificate.getEncoded())) ? id : null;
        } catch (java.io.IOException | CertificateEncodingException ex) {
            return null;
        }
    }
}
