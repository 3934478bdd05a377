/*
 * Encrypts a file to a password as CMS EnvelopedData. The algorithm name selects one cipher, which
 * encrypts the content and also wraps the content key in the password recipient info. The output
 * goes through CmsFiles.transform like the other CMS workers, so it appears only when encryption
 * completes.
 */
package md.cts.pkcs11.providers.workers;

import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;

import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.cryptography.schedulers.Worker;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.PasswordRecipient;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JcePasswordRecipientInfoGenerator;

/**
 * Encrypts a file as CMS EnvelopedData to a password, with the named content algorithm.
 */
public final class EncryptCMSSymmetricWorker implements Worker<EncryptDecryptFileResponseModel> {

    /**
     * Keys are upper case and execute upper-cases the requested name, so "aes256" and "Aes256"
     * both map to AES256_CBC.
     */
    private static final Map<String, ASN1ObjectIdentifier> ALGORITHMS = Map.of(
            "AES128", CMSAlgorithm.AES128_CBC,
            "AES192", CMSAlgorithm.AES192_CBC,
            "AES256", CMSAlgorithm.AES256_CBC,
            "DES3", CMSAlgorithm.DES_EDE3_CBC);

    private final String filePath;
    private final String saveFileTo;
    private final String algorithm;
    private final char[] password;

    public EncryptCMSSymmetricWorker(String filePath, String saveFileTo, String algorithm, char[] password) {
        this.filePath = filePath;
        this.saveFileTo = saveFileTo;
        this.algorithm = algorithm;
        this.password = password;
    }

    @Override
    public EncryptDecryptFileResponseModel execute(String sessionId) throws OperationFailedException, InvalidPinException {
        // Checked before transform, so an unknown or null name fails before any file is read or
        // created. For example, "AES512" is no key and gives
        // exception.encryption.unknown_algorithm.
        ASN1ObjectIdentifier oid = algorithm == null ? null : ALGORITHMS.get(algorithm.toUpperCase(Locale.ROOT));
        if (oid == null) {
            throw new OperationFailedException("exception.encryption.unknown_algorithm");
        }
        return CmsFiles.transform(filePath, saveFileTo, "exception.encryption.failed", (in, out) -> {
            CMSEnvelopedDataStreamGenerator generator = new CMSEnvelopedDataStreamGenerator();
            // The key-encryption algorithm is the same OID as the content cipher. The key is
            // derived from the password with PBKDF2, using HMAC-SHA256 as its PRF.
            generator.addRecipientInfoGenerator(new JcePasswordRecipientInfoGenerator(oid, password).setProvider(CmsFiles.BC)
                    .setPRF(PasswordRecipient.PRF.HMacSHA256));
            try (OutputStream cms = generator.open(out,
                    new JceCMSContentEncryptorBuilder(oid).setProvider(CmsFiles.BC).build())) {
                in.transferTo(cms);
            }
        });
    }
}
