package md.cts.pkcs11.providers.workers;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.moldsign.transferobjects.models.DeleteSignatureInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.cryptography.schedulers.Worker;

public final class DeleteSignatureWorker implements Worker<XadesSignatureModelContainer> {

    public DeleteSignatureWorker(SecurityOperationsProvider provider, DeleteSignatureInputModel input) {
    }

    @Override
    public XadesSignatureModelContainer execute(String sessionId) {
        throw new UnsupportedOperationException("issue 8");
    }
}
