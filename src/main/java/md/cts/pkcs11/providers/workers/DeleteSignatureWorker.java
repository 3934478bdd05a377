/*
 * Loads a signature document and removes the node found for the requested Id. It then writes the
 * document and returns a model of the result, all through XadesContainer.
 */
package md.cts.pkcs11.providers.workers;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.moldsign.transferobjects.models.DeleteSignatureInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.cryptography.schedulers.Worker;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.signatures.XadesContainer;

import org.w3c.dom.Document;

/**
 * Removes one signature (or counter-signature) by Id from a signature file, saved at saveToPath
 * or in place.
 */
public final class DeleteSignatureWorker implements Worker<XadesSignatureModelContainer> {

    private final DeleteSignatureInputModel input;

    public DeleteSignatureWorker(SecurityOperationsProvider provider, DeleteSignatureInputModel input) {
        this.input = input;
    }

    @Override
    public XadesSignatureModelContainer execute(String sessionId) throws OperationFailedException {
        Document doc = XadesContainer.read(input.getSignatureFile());
        XadesContainer.remove(XadesContainer.find(doc, input.getSignatureId()));
        // Without saveToPath the source file itself is overwritten.
        String location = input.getSaveToPath() != null ? input.getSaveToPath() : input.getSignatureFile();
        XadesContainer.write(doc, location);
        // The model describes the document as written and the location it went to.
        return XadesContainer.model(doc, location);
    }
}
