package md.cts.cryptography.providers;

import java.util.List;

import md.cts.moldsign.transferobjects.models.CertificateModel;

/**
 * All registered certificate providers; the "PKCS11" provider of the cards is always there.
 */
public final class GlobalCertificateProvider {

    private static final GlobalCertificateProvider INSTANCE = new GlobalCertificateProvider();

    public static GlobalCertificateProvider get() {
        return INSTANCE;
    }

    /** trusted: the provider holds trusted roots, not certificates to offer. */
    public void registerProvider(CertificateProvider provider, boolean trusted) {
        throw new UnsupportedOperationException("issue 5");
    }

    public void removeProvider(String providerId) {
        throw new UnsupportedOperationException("issue 5");
    }

    /** A new mutable list, each model's verified set. */
    public List<CertificateModel> getCertificates(boolean privateOnly) {
        throw new UnsupportedOperationException("issue 5");
    }

    public List<CertificateModel> getCertificatesForProvider(String providerId, boolean privateOnly) {
        throw new UnsupportedOperationException("issue 5");
    }

    public List<CertificateModel> getCertificateChain(CertificateModel model) {
        throw new UnsupportedOperationException("issue 5");
    }

    public void refreshProviderCertificates() {
        throw new UnsupportedOperationException("issue 5");
    }
}
