/*
 * Signs one or more files with XAdES-BES and stores the signature in a container file. The
 * certificate picks the security provider, and PinDistributor supplies the PIN. The container
 * comes from XadesContainer, either new or read from disk. Files are referenced by escaped name
 * and read through SignedFilesResolver. Signing runs inside the provider's private-key callback,
 * and the document is written and summarised only after that callback has returned.
 */
package md.cts.pkcs11.providers.workers;

import java.io.File;
import java.security.Security;
import java.util.List;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.cryptography.schedulers.Worker;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.pin_providers.PinDistributor;
import md.cts.pkcs11.providers.workers.signatures.SignedFilesResolver;
import md.cts.pkcs11.providers.workers.signatures.XadesContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import xades4j.production.DataObjectReference;
import xades4j.production.SignedDataObjects;
import xades4j.production.XadesBesSigningProfile;
import xades4j.providers.impl.DirectKeyingDataProvider;

/**
 * Adds a XAdES-BES signature over the files, made with the certificate's private key, to the
 * signature file (a new one when none is given). Saved at saveToPath, else over the given
 * signature file, else next to the first file as its name plus ".xml".
 */
public final class SignXAdESWorker implements Worker<XadesSignatureModelContainer> {

    private static final Logger logger = LoggerFactory.getLogger(SignXAdESWorker.class);

    private final SignFileInputModel input;

    public SignXAdESWorker(SignFileInputModel input) {
        this.input = input;
    }

    @Override
    public XadesSignatureModelContainer execute(String sessionId) throws OperationFailedException, InvalidPinException {
        CertificateModel certificate = input.getCertificate();
        List<String> files = input.getFiles();
        // Missing input fails before PinDistributor is called or any file is read.
        if (certificate == null || files == null || files.isEmpty()) {
            throw new OperationFailedException("exception.signatures.no_input");
        }
        // Without a provider id the default provider is used; otherwise the one registered under
        // that id is used.
        SecurityOperationsProvider provider = certificate.getProviderId() == null
                ? SecurityOperationsProviderManager.getDefault()
                : SecurityOperationsProviderManager.getProvider(certificate.getProviderId());
        String given = input.getPin();
        char[] pin = PinDistributor.obtainPin(sessionId, given == null ? null : given.toCharArray());
        Document doc = input.getSignatureFile() == null
                ? XadesContainer.create()
                : XadesContainer.read(input.getSignatureFile());
        // References hold only the escaped file name, so two paths with the same name give the
        // same URI and both resolve to the later path.
        SignedDataObjects dataObjects = new SignedDataObjects().withResourceResolver(new SignedFilesResolver(files));
        for (String file : files) {
            dataObjects.withSignedDataObject(new DataObjectReference(SignedFilesResolver.uri(new File(file))));
        }
        provider.withPrivateKey(certificate, pin, (key, jcaProvider) -> {
            // Santuario takes the first JCA provider that accepts the key, so the card's provider
            // is listed for the call.
            boolean added = Security.addProvider(jcaProvider) != -1;
            try {
                // The signer appends the new ds:Signature to the container's root, after any
                // signatures already there.
                new XadesBesSigningProfile(new DirectKeyingDataProvider(certificate.getCertificate(), key))
                        .newSigner()
                        .sign(dataObjects, doc.getDocumentElement());
            } catch (Exception ex) {
                throw new OperationFailedException("exception.signatures.sign_failed", ex);
            } finally {
                // addProvider returns -1 when a provider of that name is already installed, and
                // only a provider added here is removed again.
                if (added) {
                    Security.removeProvider(jcaProvider.getName());
                }
            }
            return null;
        });
        // Example: files /tmp/a.pdf and /tmp/b.pdf, with neither a save path nor a signature file,
        // give /tmp/a.pdf.xml.
        String location = input.getSaveToPath() != null ? input.getSaveToPath()
                : input.getSignatureFile() != null ? input.getSignatureFile() : files.get(0) + ".xml";
        XadesContainer.write(doc, location);
        logger.info("signature file saved: {}", location);
        return XadesContainer.model(doc, location);
    }
}
