/*
 * Carries one certificate as base64 DER text, together with a provider id, a private-key flag, a
 * display name and a verification code. The constructor encodes a JCA certificate. getCertificate
 * parses the text into an IAIK certificate again on every call, and toString builds on it, while
 * equals and hashCode compare the text itself.
 */
package md.cts.moldsign.transferobjects.models;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Base64;

/**
 * A certificate of a provider, carried as base64 DER. verified is 0 for a certificate in its
 * validity period that chains to a trusted root.
 */
@XmlRootElement
public class CertificateModel {

    private String providerId;
    private String certificateName;
    /**
     * Base64 of the DER encoding; the other members rely on this text.
     */
    private String certificate;
    private boolean privateKey;
    private int verified;

    public CertificateModel() {
    }

    public CertificateModel(String providerId, java.security.cert.X509Certificate cert, boolean privateKey) {
        this.providerId = providerId;
        this.privateKey = privateKey;
        try {
            this.certificate = Base64.getEncoder().encodeToString(cert.getEncoded());
        } catch (CertificateEncodingException ex) {
            // Wraps the checked encoding failure in an unchecked exception, so the constructor
            // declares no throws.
            throw new IllegalArgumentException(ex);
        }
    }

    public String getProviderId() {
        return providerId;
    }

    public X509Certificate getCertificate() {
        try {
            // Nothing is cached, so each call decodes and parses anew; calling it in a loop
            // repeats that work.
            return new X509Certificate(Base64.getDecoder().decode(certificate));
        } catch (CertificateException ex) {
            // Invalid base64 throws IllegalArgumentException from the decoder, while text that is
            // not a certificate ends up here as IllegalStateException.
            throw new IllegalStateException(ex);
        }
    }

    public int getVerified() {
        return verified;
    }

    public void setVerified(int verified) {
        this.verified = verified;
    }

    public void setCertificateName(String certificateName) {
        this.certificateName = certificateName;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses the encoded certificate alone, whatever the provider or flags are; a model
        // with no certificate text equals no model.
        return o instanceof CertificateModel other && certificate != null && certificate.equals(other.certificate);
    }

    @Override
    public int hashCode() {
        // Hashes the same text that equals compares, so equal models land in the same bucket.
        return certificate == null ? 0 : certificate.hashCode();
    }

    /** "CN (O)" of the subject, or "CN" when it has no organization. */
    @Override
    public String toString() {
        // Parses the certificate again; for a subject CN=Test, O=Org the result is "Test (Org)".
        Name subject = (Name) getCertificate().getSubjectDN();
        String organization = subject.getRDN(ObjectID.organization);
        return subject.getRDN(ObjectID.commonName) + (organization == null ? "" : " (" + organization + ")");
    }
}
