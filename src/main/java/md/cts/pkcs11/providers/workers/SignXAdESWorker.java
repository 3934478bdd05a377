package md.cts.pkcs11.providers.workers;

import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.cryptography.schedulers.Worker;

public final class SignXAdESWorker implements Worker<XadesSignatureModelContainer> {

    public SignXAdESWorker(SignFileInputModel input) {
    }

    @Override
    public XadesSignatureModelContainer execute(String sessionId) {
        throw new UnsupportedOperationException("issue 8");
    }
}
