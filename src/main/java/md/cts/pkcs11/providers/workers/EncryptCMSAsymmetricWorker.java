package md.cts.pkcs11.providers.workers;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.cryptography.schedulers.Worker;

public final class EncryptCMSAsymmetricWorker implements Worker<EncryptDecryptFileResponseModel> {

    public EncryptCMSAsymmetricWorker(String filePath, String saveFileTo, CertificateModel certificate) {
    }

    @Override
    public EncryptDecryptFileResponseModel execute(String sessionId) {
        throw new UnsupportedOperationException("issue 6");
    }
}
