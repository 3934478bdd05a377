package md.cts.pkcs11.providers.workers;

import md.cts.moldsign.transferobjects.models.SafeDeleteResponseModel;
import md.cts.cryptography.schedulers.Worker;

public final class SafeDeleteWorker implements Worker<SafeDeleteResponseModel> {

    public SafeDeleteWorker(String file, String algorithm, int nrRetries) {
    }

    @Override
    public SafeDeleteResponseModel execute(String sessionId) {
        throw new UnsupportedOperationException("issue 6");
    }
}
