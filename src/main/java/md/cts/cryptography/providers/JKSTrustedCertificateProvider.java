package md.cts.cryptography.providers;

import java.util.List;

import md.cts.moldsign.transferobjects.models.CertificateModel;

/**
 * The trusted root certificates, from a key store in the app folder.
 */
public final class JKSTrustedCertificateProvider implements CertificateProvider {

    @Override
    public String getId() {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public List<CertificateModel> getCertificates(boolean privateOnly) {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public void refresh() {
        throw new UnsupportedOperationException("issue 5");
    }
}
