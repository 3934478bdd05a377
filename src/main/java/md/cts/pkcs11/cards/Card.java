/*
 * Wraps the token in one slot of a CardSelector's module and reads its token info, changes its
 * PINs, lists its certificates and runs operations with its private keys. Calls into the module
 * are made while holding the selector's lock. loggedIn opens a session, logs in, runs a piece of
 * work, then logs out and closes the session. withPrivateKey uses it to find the private key whose
 * CKA_ID matches a certificate's, and the resulting CardKey signs or decrypts through rsa on that
 * same session. find and attribute are the object search and attribute read shared by the key
 * lookup and readCertificates.
 */
package md.cts.pkcs11.cards;

import static ru.rutoken.pkcs11jna.Pkcs11Constants.*;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import iaik.x509.X509Certificate;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import md.cts.cryptography.providers.KeyOperation;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.cards.exceptions.InvalidCardException;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import ru.rutoken.pkcs11jna.CK_ATTRIBUTE;
import ru.rutoken.pkcs11jna.CK_MECHANISM;
import ru.rutoken.pkcs11jna.CK_TOKEN_INFO;

/**
 * The token in a slot.
 */
public final class Card {

    /**
     * The owning module. Its monitor serialises every call made here, and its pkcs11 binding is
     * the one used.
     */
    private final CardSelector selector;
    private final long slotId;
    /**
     * Cached token info, replaced as a whole by readTokenInfo. It is volatile so that a refresh on
     * one thread is seen by getters on another.
     */
    private volatile CK_TOKEN_INFO info;

    Card(CardSelector selector, long slotId, CK_TOKEN_INFO info) {
        this.selector = selector;
        this.slotId = slotId;
        this.info = info;
    }

    /**
     * Fills a new struct and stores it only when C_GetTokenInfo returns CKR_OK, so a failed read
     * keeps the previous info and throws instead.
     */
    public void readTokenInfo() throws InvalidCardException {
        CK_TOKEN_INFO read = new CK_TOKEN_INFO();
        long rv;
        synchronized (selector) {
            rv = selector.pkcs11.C_GetTokenInfo(new NativeLong(slotId), read).longValue();
        }
        if (rv != CKR_OK) {
            throw new InvalidCardException("C_GetTokenInfo: 0x" + Long.toHexString(rv));
        }
        info = read;
    }

    /**
     * Used by the memory and lock getters so they report the token's current state, not the state
     * cached at construction.
     */
    private CK_TOKEN_INFO freshInfo() throws InvalidCardException {
        readTokenInfo();
        return info;
    }

    /**
     * Reads the cached info without calling the module, so the serial number is the one read when
     * the card was detected or last refreshed.
     */
    public String getSerialNumber() {
        return CardSelector.text(info.serialNumber);
    }

    /** Hardware and firmware version. */
    public String getCardVersion() {
        // Both versions are read from the cached info; for example, hardware 2.0 and firmware 1.5
        // give "2.0 / 1.5".
        return CardSelector.version(info.hardwareVersion) + " / " + CardSelector.version(info.firmwareVersion);
    }

    public long getTotalPrivateMemory() throws InvalidCardException {
        return freshInfo().ulTotalPrivateMemory.longValue();
    }

    public long getFreePrivateMemory() throws InvalidCardException {
        return freshInfo().ulFreePrivateMemory.longValue();
    }

    public long getTotalPublicMemory() throws InvalidCardException {
        return freshInfo().ulTotalPublicMemory.longValue();
    }

    public long getFreePublicMemory() throws InvalidCardException {
        return freshInfo().ulFreePublicMemory.longValue();
    }

    public boolean isPinLocked() throws InvalidCardException {
        // True when the token sets the CKF_USER_PIN_LOCKED flag. isPukLocked tests the SO PIN flag
        // the same way.
        return (freshInfo().flags.longValue() & CKF_USER_PIN_LOCKED) != 0;
    }

    public boolean isPukLocked() throws InvalidCardException {
        return (freshInfo().flags.longValue() & CKF_SO_PIN_LOCKED) != 0;
    }

    /** C_SetPIN; a wrong old PIN is an InvalidPinException. */
    public void changePin(char[] oldPin, char[] newPin) throws InvalidPinException, OperationFailedException {
        // loggedIn first logs in as the user with the same old PIN, so a wrong old PIN fails at
        // C_Login as an InvalidPinException before C_SetPIN runs.
        byte[] oldBytes = bytes(oldPin);
        byte[] newBytes = bytes(newPin);
        loggedIn(CKU_USER, oldPin, session -> pinSet(selector.pkcs11.C_SetPIN(new NativeLong(session), oldBytes,
                new NativeLong(oldBytes.length), newBytes, new NativeLong(newBytes.length))));
    }

    /** Logs in with the PUK (SO PIN) and sets a new user PIN (C_InitPIN). */
    public void setPinWithPuk(char[] puk, char[] newPin) throws InvalidPinException, OperationFailedException {
        // The PUK is the SO login. C_InitPIN runs in that SO session, and its rejection of the new
        // PIN is mapped by pinSet.
        byte[] newBytes = bytes(newPin);
        loggedIn(CKU_SO, puk, session -> pinSet(selector.pkcs11.C_InitPIN(new NativeLong(session), newBytes,
                new NativeLong(newBytes.length))));
    }

    /**
     * Turns a rejected new PIN (out of length range or invalid) into the "invalid_new" message.
     * Any other non-OK code becomes the generic failure through check. It returns Void so it fits
     * SessionWork.
     */
    private static Void pinSet(NativeLong rv) throws OperationFailedException {
        if (rv.longValue() == CKR_PIN_LEN_RANGE || rv.longValue() == CKR_PIN_INVALID) {
            throw new OperationFailedException("exception.pin.invalid_new");
        }
        CardSelector.check(rv);
        return null;
    }

    private static byte[] bytes(char[] pin) {
        // Encodes the PIN as UTF-8, so callers pass the byte count, not the char count, as the
        // length; "1234" gives four bytes.
        return new String(pin).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The work may throw any exception. loggedIn passes OperationFailedException and
     * InvalidPinException through unchanged and wraps everything else.
     */
    private interface SessionWork<T> {
        T run(long session) throws Exception;
    }

    /** Runs the work in a session logged in as the user type, holding the module's lock. */
    private <T> T loggedIn(long userType, char[] pin, SessionWork<T> work)
            throws OperationFailedException, InvalidPinException {
        // Login, work and logout all run under the module lock, so no poll re-initialises the
        // module and no other caller logs out during the session.
        synchronized (selector) {
            long session = selector.openSession(slotId);
            NativeLong s = new NativeLong(session);
            byte[] pinBytes = bytes(pin);
            try {
                long rv = selector.pkcs11.C_Login(s, new NativeLong(userType), pinBytes, new NativeLong(pinBytes.length)).longValue();
                // If the token is already logged in, which a PKCS#11 login shares across the
                // application's sessions, it logs out and retries the login once.
                if (rv == CKR_USER_ALREADY_LOGGED_IN || rv == CKR_USER_ANOTHER_ALREADY_LOGGED_IN) {
                    selector.pkcs11.C_Logout(s);
                    rv = selector.pkcs11.C_Login(s, new NativeLong(userType), pinBytes, new NativeLong(pinBytes.length)).longValue();
                }
                // A PIN of the wrong length or with invalid content is reported the same way as a
                // wrong PIN.
                if (rv == CKR_PIN_INCORRECT || rv == CKR_PIN_LEN_RANGE || rv == CKR_PIN_INVALID) {
                    throw new InvalidPinException("exception.pin.incorrect");
                }
                // A locked PIN is an OperationFailedException with the "locked" key, not an
                // InvalidPinException.
                if (rv == CKR_PIN_LOCKED) {
                    throw new OperationFailedException("exception.pin.locked");
                }
                CardSelector.check(new NativeLong(rv));
                return work.run(session);
            } catch (OperationFailedException | InvalidPinException e) {
                throw e;
            } catch (Exception e) {
                throw new OperationFailedException("exception.card.operation_failed", e);
            } finally {
                // Runs on every path, including a failed login. The logout result is ignored, so
                // the session is always closed.
                selector.pkcs11.C_Logout(s);
                selector.closeSession(session);
            }
        }
    }

    /**
     * Runs the operation with the private key of the certificate, logged in with the PIN, while no
     * listener touches the module. A wrong PIN is an InvalidPinException. The key is a CardProvider
     * key: the module's own binding signs and decrypts, so the listener's re-initialising of the
     * module never meets a second binding's stale sessions.
     */
    public <T> T withPrivateKey(X509Certificate certificate, char[] pin, KeyOperation<T> operation)
            throws OperationFailedException, InvalidPinException {
        byte[] wanted;
        try {
            // The DER encoding is compared byte for byte with each certificate object's CKA_VALUE.
            wanted = certificate.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new OperationFailedException("exception.card.operation_failed", e);
        }
        return loggedIn(CKU_USER, pin, session -> {
            // The first certificate whose value matches supplies its CKA_ID, and the first private
            // key with that id runs the operation, whose result is returned at once. If no
            // certificate matches, or it has no key, the result is key_not_found. The CardKey
            // carries this session's handle, and loggedIn logs out and closes the session after
            // the work returns.
            for (long cert : find(session, CKO_CERTIFICATE, null)) {
                if (Arrays.equals(attribute(session, cert, CKA_VALUE), wanted)) {
                    for (long key : find(session, CKO_PRIVATE_KEY, attribute(session, cert, CKA_ID))) {
                        return operation.run(new CardProvider.CardKey(this, session, key), CardProvider.INSTANCE);
                    }
                }
            }
            throw new OperationFailedException("exception.card.key_not_found");
        });
    }

    /** Signs (CKM_RSA_PKCS) or decrypts the input with the key. */
    byte[] rsa(CardProvider.CardKey key, byte[] input, boolean sign) throws OperationFailedException {
        // key.session is only open while withPrivateKey's operation runs; CardProvider calls this
        // from inside that operation.
        NativeLong session = new NativeLong(key.session);
        CK_MECHANISM mechanism = new CK_MECHANISM(CKM_RSA_PKCS, null, 0);
        NativeLong handle = new NativeLong(key.handle);
        // The output buffer holds 1024 bytes. length goes in as that capacity and comes back as
        // the count written; a 2048-bit key writes 256 bytes.
        byte[] output = new byte[1024];
        NativeLongByReference length = new NativeLongByReference(new NativeLong(output.length));
        NativeLong inputLength = new NativeLong(input.length);
        // Each init and its operation form a pair, so they run under one hold of the lock and no
        // other call on the module can come between them.
        synchronized (selector) {
            if (sign) {
                CardSelector.check(selector.pkcs11.C_SignInit(session, mechanism, handle));
                CardSelector.check(selector.pkcs11.C_Sign(session, input, inputLength, output, length));
            } else {
                CardSelector.check(selector.pkcs11.C_DecryptInit(session, mechanism, handle));
                CardSelector.check(selector.pkcs11.C_Decrypt(session, input, inputLength, output, length));
            }
        }
        // Trims the buffer to the length the module reported.
        return Arrays.copyOf(output, length.getValue().intValue());
    }

    /**
     * The certificate objects of the token. A private or a public key of the same CKA_ID counts as
     * present, since private keys may be hidden until login.
     */
    public List<CertificateFull> readCertificates() throws OperationFailedException {
        synchronized (selector) {
            long session = selector.openSession(slotId);
            try {
                // Ids are stored as lowercase hex strings because byte arrays in a HashSet compare
                // by identity; the id bytes 0x0A 0x1B become "0a1b".
                Set<String> keyIds = new HashSet<>();
                for (long keyClass : new long[] {CKO_PRIVATE_KEY, CKO_PUBLIC_KEY}) {
                    for (long key : find(session, keyClass, null)) {
                        keyIds.add(HexFormat.of().formatHex(attribute(session, key, CKA_ID)));
                    }
                }
                List<CertificateFull> certificates = new ArrayList<>();
                // Each certificate is flagged by whether a key with the same hex id was found. An
                // id that reads as empty gives "", which matches a key whose id also reads as
                // empty.
                for (long cert : find(session, CKO_CERTIFICATE, null)) {
                    certificates.add(new CertificateFull(attribute(session, cert, CKA_VALUE),
                            keyIds.contains(HexFormat.of().formatHex(attribute(session, cert, CKA_ID)))));
                }
                return certificates;
            } finally {
                // No login was made here, so closing the session is the only cleanup.
                selector.closeSession(session);
            }
        }
    }

    /** The objects of the class, and of the CKA_ID when id is not null. */
    private List<Long> find(long session, long objectClass, byte[] id) throws OperationFailedException {
        // The template holds one attribute (the class) or two (the class and CKA_ID). toArray lays
        // the structs out contiguously as the native call expects.
        CK_ATTRIBUTE[] template = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(id == null ? 1 : 2);
        template[0].setAttr(CKA_CLASS, objectClass);
        if (id != null) {
            template[1].setAttr(CKA_ID, id);
        }
        NativeLong s = new NativeLong(session);
        CardSelector.check(selector.pkcs11.C_FindObjectsInit(s, template, new NativeLong(template.length)));
        List<Long> found = new ArrayList<>();
        try {
            // Handles are fetched in batches of 16, and the loop repeats while a batch comes back
            // full. For 20 objects that is 16 and then 4; for exactly 16, a second call returns 0.
            NativeLong[] handles = new NativeLong[16];
            // Fills the array so that no element is null when it is passed to the native call.
            Arrays.fill(handles, new NativeLong(0));
            NativeLongByReference count = new NativeLongByReference();
            int n;
            do {
                CardSelector.check(selector.pkcs11.C_FindObjects(s, handles, new NativeLong(handles.length), count));
                n = count.getValue().intValue();
                for (int i = 0; i < n; i++) {
                    found.add(handles[i].longValue());
                }
            } while (n == handles.length);
        } finally {
            // Ends the search even when C_FindObjects failed, so the session can start its next
            // C_FindObjectsInit.
            selector.pkcs11.C_FindObjectsFinal(s);
        }
        return found;
    }

    /**
     * Reads in two calls: the first, with no buffer, returns the length; the second fills memory
     * of that size. A length of zero or less gives an empty array.
     */
    private byte[] attribute(long session, long object, long type) throws OperationFailedException {
        CK_ATTRIBUTE[] template = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(1);
        template[0].type = new NativeLong(type);
        CardSelector.check(selector.pkcs11.C_GetAttributeValue(new NativeLong(session), new NativeLong(object),
                template, new NativeLong(1)));
        int length = template[0].ulValueLen.intValue();
        if (length <= 0) {
            return new byte[0];
        }
        Memory value = new Memory(length);
        template[0].pValue = value;
        CardSelector.check(selector.pkcs11.C_GetAttributeValue(new NativeLong(session), new NativeLong(object),
                template, new NativeLong(1)));
        // Uses the length reported by the second call when copying out the value.
        return value.getByteArray(0, template[0].ulValueLen.intValue());
    }
}
