/*
 * Encrypts a file for one certificate's public key as CMS EnvelopedData. The data is streamed
 * through CmsFiles.transform into a temporary file that replaces the destination.
 */
package md.cts.pkcs11.providers.workers;

import java.io.OutputStream;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.cryptography.schedulers.Worker;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

/**
 * Encrypts a file as CMS EnvelopedData (AES-256) to the certificate's public key.
 */
public final class EncryptCMSAsymmetricWorker implements Worker<EncryptDecryptFileResponseModel> {

    private final String filePath;
    private final String saveFileTo;
    private final CertificateModel certificate;

    public EncryptCMSAsymmetricWorker(String filePath, String saveFileTo, CertificateModel certificate) {
        this.filePath = filePath;
        this.saveFileTo = saveFileTo;
        this.certificate = certificate;
    }

    @Override
    public EncryptDecryptFileResponseModel execute(String sessionId) throws OperationFailedException, InvalidPinException {
        return CmsFiles.transform(filePath, saveFileTo, "exception.encryption.failed", (in, out) -> {
            CMSEnvelopedDataStreamGenerator generator = new CMSEnvelopedDataStreamGenerator();
            // A single key-transport recipient built from the certificate, so only that
            // certificate's private key can unwrap the content key.
            generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate.getCertificate())
                    .setProvider(CmsFiles.BC));
            // Closing the CMS stream writes the closing structures. The try-with-resources closes
            // it before transform closes the file stream, so the output is complete before the
            // move.
            try (OutputStream cms = generator.open(out,
                    new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider(CmsFiles.BC).build())) {
                // Streams the whole input in pieces instead of holding it in memory.
                in.transferTo(cms);
            }
        });
    }
}
