/*
 * A JCA provider with two services, SHA256withRSA signing and RSA/ECB/PKCS1Padding decryption, and
 * both accept only a CardKey. The signature buffers its data, hashes it with SHA-256 in Java,
 * wraps the hash in a DigestInfo and has Card.rsa apply the raw PKCS#1 operation on the card. The
 * cipher buffers its ciphertext and decrypts it on the card at doFinal. Verification and
 * encryption are rejected, and a key works only while Card.withPrivateKey's operation is running.
 */
package md.cts.pkcs11.cards;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * The JCA provider of the card keys that Card.withPrivateKey hands out: SHA256withRSA and RSA
 * PKCS#1 v1.5 decryption done on the card (CKM_RSA_PKCS) through the module's pkcs11jna binding.
 */
final class CardProvider extends Provider {

    /**
     * The single instance, which withPrivateKey passes to the operation alongside the key.
     */
    static final CardProvider INSTANCE = new CardProvider();

    private CardProvider() {
        super("CardPKCS11", "1.0", "RSA signatures and decryption with a card's private key");
        // Overrides newInstance to build the SPI directly instead of instantiating it from the
        // class name.
        putService(new Service(this, "Signature", "SHA256withRSA", RsaSignature.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new RsaSignature();
            }
        });
        // The alias "RSA" reaches the same service as the full transformation.
        putService(new Service(this, "Cipher", "RSA/ECB/PKCS1Padding", RsaCipher.class.getName(), List.of("RSA"), null) {
            @Override
            public Object newInstance(Object parameter) {
                return new RsaCipher();
            }
        });
    }

    /** A private key object of a logged-in session, usable while withPrivateKey runs. */
    static final class CardKey implements PrivateKey {

        /**
         * The card whose rsa method does the work. The session and handle are raw PKCS#11 handles,
         * valid only while the logged-in session is open.
         */
        final transient Card card;
        final long session;
        final long handle;

        CardKey(Card card, long session, long handle) {
            this.card = card;
            this.session = session;
            this.handle = handle;
        }

        @Override
        public String getAlgorithm() {
            return "RSA";
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            // Returns no encoding, since the key material stays on the token.
            return null;
        }
    }

    /**
     * Rejects any other key type, so only card handles ever reach Card.rsa.
     */
    private static CardKey cardKey(Key key) throws InvalidKeyException {
        if (!(key instanceof CardKey)) {
            throw new InvalidKeyException("not a card key");
        }
        return (CardKey) key;
    }

    static final class RsaSignature extends SignatureSpi {

        /**
         * The SHA-256 OID with NULL parameters, which is the DigestInfo algorithm identifier for
         * SHA-256.
         */
        private static final AlgorithmIdentifier SHA256 =
                new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);
        /**
         * Holds all updated bytes until engineSign, since the hash is computed only at the end.
         */
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();
        private CardKey key;

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            key = cardKey(privateKey);
            // Discards any input from an earlier, unfinished signing.
            data.reset();
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            throw new InvalidKeyException("signing only");
        }

        @Override
        protected void engineUpdate(byte b) {
            data.write(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) {
            data.write(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            try {
                // CKM_RSA_PKCS only pads, so the DigestInfo is built here. A 32-byte hash gives a
                // 51-byte DER DigestInfo, which the card then pads and signs.
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(data.toByteArray());
                return key.card.rsa(key, new DigestInfo(SHA256, hash).getEncoded(), true);
            } catch (Exception e) {
                // Any failure, including a card error, is reported as a SignatureException with
                // its cause.
                throw new SignatureException(e);
            } finally {
                // Clears the buffer on success or failure, so the next signature starts empty.
                data.reset();
            }
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            throw new SignatureException("signing only");
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            throw new InvalidParameterException(param);
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            throw new InvalidParameterException(param);
        }
    }

    static final class RsaCipher extends CipherSpi {

        private final ByteArrayOutputStream data = new ByteArrayOutputStream();
        private CardKey key;

        @Override
        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!"ECB".equalsIgnoreCase(mode)) {
                throw new NoSuchAlgorithmException(mode);
            }
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!"PKCS1Padding".equalsIgnoreCase(padding)) {
                throw new NoSuchPaddingException(padding);
            }
        }

        @Override
        protected int engineGetBlockSize() {
            // Returns 0 because RSA here is not a block mode.
            return 0;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            // Matches the 1024-byte output buffer in Card.rsa, which is the most a single result
            // can hold.
            return 1024;
        }

        @Override
        protected byte[] engineGetIV() {
            return null;
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return null;
        }

        @Override
        protected void engineInit(int opmode, Key k, SecureRandom random) throws InvalidKeyException {
            // Only DECRYPT_MODE is accepted; the card key is used for decryption only.
            if (opmode != Cipher.DECRYPT_MODE) {
                throw new InvalidKeyException("decryption only");
            }
            key = cardKey(k);
            data.reset();
        }

        @Override
        protected void engineInit(int opmode, Key k, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException {
            // The parameters and random source are ignored; both overloads go through the same key
            // check.
            engineInit(opmode, k, random);
        }

        @Override
        protected void engineInit(int opmode, Key k, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException {
            engineInit(opmode, k, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int off, int len) {
            data.write(input, off, len);
            // Input is only buffered; all output comes from engineDoFinal.
            return new byte[0];
        }

        @Override
        protected int engineUpdate(byte[] input, int off, int len, byte[] output, int outOff) {
            data.write(input, off, len);
            return 0;
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int off, int len) throws BadPaddingException {
            // Cipher.doFinal with no arguments arrives here with null input, so only the buffered
            // bytes are decrypted.
            if (input != null) {
                data.write(input, off, len);
            }
            try {
                return key.card.rsa(key, data.toByteArray(), false);
            } catch (Exception e) {
                // Any failure becomes a BadPaddingException with the original as its cause, since
                // that is the only checked exception this method declares.
                throw (BadPaddingException) new BadPaddingException(e.getMessage()).initCause(e);
            } finally {
                // Clears the buffer whatever the outcome, so the next decryption starts empty.
                data.reset();
            }
        }

        @Override
        protected int engineDoFinal(byte[] input, int off, int len, byte[] output, int outOff)
                throws BadPaddingException {
            // The output array must have room from outOff onwards, or arraycopy throws.
            byte[] result = engineDoFinal(input, off, len);
            System.arraycopy(result, 0, output, outOff, result.length);
            return result.length;
        }
    }
}
