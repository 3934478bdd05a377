/*
 * Decrypts a CMS EnvelopedData file for one certificate. Inside CmsFiles.transform it obtains the
 * PIN, reaches the private key through the provider, and lets CmsFiles.decrypt pick the recipient
 * whose identifier matches the certificate. The PIN kept for the session is cleared when execute
 * ends, whether it succeeds or fails.
 */
package md.cts.pkcs11.providers.workers;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.cryptography.schedulers.Worker;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.pin_providers.PinDistributor;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;

/**
 * Decrypts a CMS EnvelopedData file with the private key of the certificate, on its provider.
 */
public final class DecryptCMSAsymmetricWorker implements Worker<EncryptDecryptFileResponseModel> {

    private final SecurityOperationsProvider provider;
    private final String filePath;
    private final String saveFileTo;
    private final CertificateModel certificate;
    /**
     * Null or empty makes PinDistributor prompt the user.
     */
    private final char[] pin;

    public DecryptCMSAsymmetricWorker(SecurityOperationsProvider provider, String filePath, String saveFileTo, CertificateModel certificate, char[] pin) {
        this.provider = provider;
        this.filePath = filePath;
        this.saveFileTo = saveFileTo;
        this.certificate = certificate;
        this.pin = pin;
    }

    @Override
    public EncryptDecryptFileResponseModel execute(String sessionId) throws OperationFailedException, InvalidPinException {
        try {
            return CmsFiles.transform(filePath, saveFileTo, "exception.decryption.failed", (in, out) -> {
                // Holder form of the certificate, matched against each recipient's identifier.
                X509CertificateHolder holder = new X509CertificateHolder(certificate.getCertificate().getEncoded());
                // Asked for only after the source exists and the temporary file was created, so a
                // missing file never prompts for a PIN.
                char[] cardPin = PinDistributor.obtainPin(sessionId, pin);
                provider.withPrivateKey(certificate, cardPin, (key, jcaProvider) -> {
                    // The key is unwrapped on the card; the content is decrypted in BouncyCastle.
                    CmsFiles.decrypt(in, out, info -> info.getRID().match(holder),
                            new JceKeyTransEnvelopedRecipient(key).setProvider(jcaProvider)
                                    .setContentProvider(CmsFiles.BC).setMustProduceEncodableUnwrappedKey(true),
                            "exception.decryption.wrong_key");
                    // The operation's result is not needed, because the plaintext already went to
                    // out.
                    return null;
                });
            });
        } finally {
            // Runs on every exit, so the session PIN does not outlive the operation.
            PinDistributor.clearPinSession(sessionId);
        }
    }
}
