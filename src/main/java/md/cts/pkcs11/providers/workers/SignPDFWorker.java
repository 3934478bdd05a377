package md.cts.pkcs11.providers.workers;

import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfResponseModel;
import md.cts.cryptography.schedulers.Worker;

public final class SignPDFWorker implements Worker<SignPdfResponseModel> {

    public SignPDFWorker(SignPdfInputModel input, boolean userPreview, boolean signatureAppearance) {
    }

    @Override
    public SignPdfResponseModel execute(String sessionId) {
        throw new UnsupportedOperationException("issue 7");
    }
}
