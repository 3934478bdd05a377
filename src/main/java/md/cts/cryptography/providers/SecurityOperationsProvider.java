package md.cts.cryptography.providers;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

/**
 * Private-key operations of one provider ("PKCS11", "MSCSP").
 */
public interface SecurityOperationsProvider {

    /**
     * Runs the operation with the private key of the certificate, logged in with the PIN. An
     * OperationFailedException or InvalidPinException of the operation is passed on; any other
     * failure becomes an OperationFailedException.
     */
    <T> T withPrivateKey(CertificateModel certificate, char[] pin, KeyOperation<T> operation)
            throws OperationFailedException, InvalidPinException;
}
