package md.cts.pkcs11.providers.workers;

import java.util.List;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.moldsign.transferobjects.models.VerifySignedFileResponseModel;
import md.cts.cryptography.schedulers.Worker;

public final class VerifySignedFileWorker implements Worker<VerifySignedFileResponseModel> {

    public VerifySignedFileWorker(SecurityOperationsProvider provider, String signature, List<String> signedFiles, String signatureId) {
    }

    @Override
    public VerifySignedFileResponseModel execute(String sessionId) {
        throw new UnsupportedOperationException("issue 8");
    }
}
