package md.cts.pkcs11.providers.workers;

import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.cryptography.schedulers.Worker;

public final class EncryptCMSSymmetricWorker implements Worker<EncryptDecryptFileResponseModel> {

    public EncryptCMSSymmetricWorker(String filePath, String saveFileTo, String algorithm, char[] password) {
    }

    @Override
    public EncryptDecryptFileResponseModel execute(String sessionId) {
        throw new UnsupportedOperationException("issue 6");
    }
}
