package md.cts.cryptography.providers;

import java.util.List;

import md.cts.moldsign.transferobjects.models.CertificateModel;

/**
 * The certificates and keys of Windows CryptoAPI (SunMSCAPI "Windows-MY"); used only on Windows.
 */
public final class MSCSPSecurityProvider implements CertificateProvider, SecurityOperationsProvider {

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

    @Override
    public <T> T withPrivateKey(CertificateModel certificate, char[] pin, KeyOperation<T> operation) {
        throw new UnsupportedOperationException("issue 5");
    }
}
