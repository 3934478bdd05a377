/*
 * Reads a signature container and returns its top-level signatures, with their counter-signatures
 * nested, labelled with the file's path; an unreadable file fails with file_invalid.
 */
package md.cts.pkcs11.providers.workers;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.cryptography.schedulers.Worker;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.signatures.XadesContainer;

/**
 * The signatures of a signature file, with their counter-signatures.
 */
public final class XAdESSignatureInfoWorker implements Worker<XadesSignatureModelContainer> {

    private final String signatureFile;

    public XAdESSignatureInfoWorker(SecurityOperationsProvider provider, String signatureFile) {
        this.signatureFile = signatureFile;
    }

    @Override
    public XadesSignatureModelContainer execute(String sessionId) throws OperationFailedException {
        // Nothing is verified here; the model only reflects what the file states.
        return XadesContainer.model(XadesContainer.read(signatureFile), signatureFile);
    }
}
