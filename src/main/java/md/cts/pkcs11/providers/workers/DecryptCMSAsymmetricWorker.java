package md.cts.pkcs11.providers.workers;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.cryptography.schedulers.Worker;

public final class DecryptCMSAsymmetricWorker implements Worker<EncryptDecryptFileResponseModel> {

    public DecryptCMSAsymmetricWorker(SecurityOperationsProvider provider, String filePath, String saveFileTo, CertificateModel certificate, char[] pin) {
    }

    @Override
    public EncryptDecryptFileResponseModel execute(String sessionId) {
        throw new UnsupportedOperationException("issue 6");
    }
}
