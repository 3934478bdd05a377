package md.cts.pkcs11.cards;

import iaik.x509.X509Certificate;

import md.cts.cryptography.providers.KeyOperation;
import md.cts.pkcs11.cards.exceptions.InvalidCardException;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

/**
 * The token in a slot.
 */
public final class Card {

    public void readTokenInfo() throws InvalidCardException {
        throw new UnsupportedOperationException("issue 3");
    }

    public String getSerialNumber() {
        throw new UnsupportedOperationException("issue 3");
    }

    public String getCardVersion() {
        throw new UnsupportedOperationException("issue 3");
    }

    public long getTotalPrivateMemory() throws InvalidCardException {
        throw new UnsupportedOperationException("issue 3");
    }

    public long getFreePrivateMemory() throws InvalidCardException {
        throw new UnsupportedOperationException("issue 3");
    }

    public long getTotalPublicMemory() throws InvalidCardException {
        throw new UnsupportedOperationException("issue 3");
    }

    public long getFreePublicMemory() throws InvalidCardException {
        throw new UnsupportedOperationException("issue 3");
    }

    public boolean isPinLocked() throws InvalidCardException {
        throw new UnsupportedOperationException("issue 3");
    }

    public boolean isPukLocked() throws InvalidCardException {
        throw new UnsupportedOperationException("issue 3");
    }

    /** C_SetPIN; a wrong old PIN is an InvalidPinException. */
    public void changePin(char[] oldPin, char[] newPin) throws InvalidPinException, OperationFailedException {
        throw new UnsupportedOperationException("issue 3");
    }

    /** Logs in with the PUK (SO PIN) and sets a new user PIN (C_InitPIN). */
    public void setPinWithPuk(char[] puk, char[] newPin) throws InvalidPinException, OperationFailedException {
        throw new UnsupportedOperationException("issue 3");
    }

    /**
     * Runs the operation with the private key of the certificate, logged in with the PIN, while no
     * listener touches the module. A wrong PIN is an InvalidPinException.
     */
    public <T> T withPrivateKey(X509Certificate certificate, char[] pin, KeyOperation<T> operation)
            throws OperationFailedException, InvalidPinException {
        throw new UnsupportedOperationException("issue 3");
    }
}
