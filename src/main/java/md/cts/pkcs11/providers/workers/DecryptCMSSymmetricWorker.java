/*
 * Decrypts a password-protected CMS EnvelopedData file through CmsFiles.transform, using the first
 * password recipient info.
 */
package md.cts.pkcs11.providers.workers;

import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.cryptography.schedulers.Worker;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.cms.PasswordRecipientInformation;
import org.bouncycastle.cms.jcajce.JcePasswordEnvelopedRecipient;

/**
 * Decrypts a CMS EnvelopedData file with its password.
 */
public final class DecryptCMSSymmetricWorker implements Worker<EncryptDecryptFileResponseModel> {

    private final String filePath;
    private final String saveFileTo;
    private final char[] password;

    public DecryptCMSSymmetricWorker(String filePath, String saveFileTo, char[] password) {
        this.filePath = filePath;
        this.saveFileTo = saveFileTo;
        this.password = password;
    }

    @Override
    public EncryptDecryptFileResponseModel execute(String sessionId) throws OperationFailedException, InvalidPinException {
        // Only password recipients are tried. A wrong password fails while reading the content and
        // becomes exception.decryption.wrong_password. A file with no password recipient becomes
        // exception.decryption.not_recipient.
        return CmsFiles.transform(filePath, saveFileTo, "exception.decryption.failed", (in, out) ->
                CmsFiles.decrypt(in, out, PasswordRecipientInformation.class::isInstance,
                        new JcePasswordEnvelopedRecipient(password).setProvider(CmsFiles.BC),
                        "exception.decryption.wrong_password"));
    }
}
