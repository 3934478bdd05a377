package md.cts.pkcs11.providers.workers;

import md.cts.moldsign.transferobjects.models.VerifyPdfInputModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfResponseModel;
import md.cts.cryptography.schedulers.Worker;

public final class VerifyPDFWorker implements Worker<VerifyPdfResponseModel> {

    public VerifyPDFWorker(VerifyPdfInputModel input) {
    }

    @Override
    public VerifyPdfResponseModel execute(String sessionId) {
        throw new UnsupportedOperationException("issue 7");
    }
}
