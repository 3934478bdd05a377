package md.cts.pkcs11.providers.workers;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.cryptography.schedulers.Worker;

public final class XAdESSignatureInfoWorker implements Worker<XadesSignatureModelContainer> {

    public XAdESSignatureInfoWorker(SecurityOperationsProvider provider, String signatureFile) {
    }

    @Override
    public XadesSignatureModelContainer execute(String sessionId) {
        throw new UnsupportedOperationException("issue 8");
    }
}
