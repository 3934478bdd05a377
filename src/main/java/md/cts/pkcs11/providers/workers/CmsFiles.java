/*
 * Shared file handling for the CMS workers. transform streams one file into a temporary file
 * beside the destination and moves it over the destination only on success, mapping unexpected
 * failures to one error code. decrypt parses EnvelopedData, picks a recipient and streams the
 * plaintext out. Each worker passes a Transform lambda that builds a CMS generator or calls
 * decrypt, so every worker gets the same not-found check, temporary-file handling and error
 * mapping.
 */
package md.cts.pkcs11.providers.workers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Provider;
import java.util.function.Predicate;

import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.Recipient;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * File plumbing shared by the CMS encryption and decryption workers.
 */
final class CmsFiles {

    /**
     * One BouncyCastle instance, passed directly through setProvider, so it never needs to be
     * registered with the JCA.
     */
    static final Provider BC = new BouncyCastleProvider();

    /** Writes the output from the input. */
    interface Transform {
        /**
         * May throw anything; transform turns exceptions other than the workers' own into its
         * failCode.
         */
        void run(InputStream in, OutputStream out) throws Exception;
    }

    private CmsFiles() {
    }

    /**
     * Runs the transform from one file into a temporary file that then replaces the output, so a
     * failure leaves no partial output. Other failures than the workers' own become failCode.
     */
    static EncryptDecryptFileResponseModel transform(String from, String to, String failCode, Transform transform)
            throws OperationFailedException, InvalidPinException {
        // Checked before any output exists, so a missing source leaves the destination untouched.
        if (from == null || !Files.isRegularFile(Paths.get(from))) {
            throw new OperationFailedException("exception.file.not_found");
        }
        Path temp = null;
        try {
            Path out = Paths.get(to).toAbsolutePath();
            // The temporary file is created in the destination's directory and named after it with
            // a .part suffix. The path is made absolute first, so getParent is not null for a bare
            // file name such as "out.p7m".
            temp = Files.createTempFile(out.getParent(), out.getFileName().toString(), ".part");
            try (InputStream is = new BufferedInputStream(Files.newInputStream(Paths.get(from)));
                 OutputStream os = new BufferedOutputStream(Files.newOutputStream(temp))) {
                transform.run(is, os);
            }
            // Reached only after both streams are closed and flushed. REPLACE_EXISTING overwrites
            // an older output.
            Files.move(temp, out, StandardCopyOption.REPLACE_EXISTING);
            return new EncryptDecryptFileResponseModel(out.toString());
        } catch (OperationFailedException | InvalidPinException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new OperationFailedException(failCode, ex);
        } finally {
            // After a successful move the temporary path no longer exists. After a failure this
            // deletes the partial output.
            if (temp != null) {
                temp.toFile().delete();
            }
        }
    }

    /**
     * Decrypts the CMS EnvelopedData into out for the first recipient that accepts matches;
     * badKeyCode when the recipient cannot open it.
     */
    static void decrypt(InputStream in, OutputStream out, Predicate<RecipientInformation> accepts,
                        Recipient recipient, String badKeyCode) throws OperationFailedException {
        RecipientInformation info;
        try {
            info = new CMSEnvelopedDataParser(in).getRecipientInfos().getRecipients().stream()
                    .filter(accepts).findFirst().orElse(null);
        } catch (CMSException | IOException | RuntimeException ex) {
            // The input did not parse as EnvelopedData.
            throw new OperationFailedException("exception.decryption.not_encrypted", ex);
        }
        // No recipient info satisfied accepts, for example a file encrypted to another
        // certificate, or one without a password recipient.
        if (info == null) {
            throw new OperationFailedException("exception.decryption.not_recipient");
        }
        try {
            // A failure here means the recipient could not open the content with its key or
            // password, so it is reported as badKeyCode.
            info.getContentStream(recipient).getContentStream().transferTo(out);
        } catch (CMSException | IOException | RuntimeException ex) {
            throw new OperationFailedException(badKeyCode, ex);
        }
    }
}
