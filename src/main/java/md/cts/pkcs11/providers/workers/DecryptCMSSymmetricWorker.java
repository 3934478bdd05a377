package md.cts.pkcs11.providers.workers;

import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.cryptography.schedulers.Worker;

public final class DecryptCMSSymmetricWorker implements Worker<EncryptDecryptFileResponseModel> {

    public DecryptCMSSymmetricWorker(String filePath, String saveFileTo, char[] password) {
    }

    @Override
    public EncryptDecryptFileResponseModel execute(String sessionId) {
        throw new UnsupportedOperationException("issue 6");
    }
}
