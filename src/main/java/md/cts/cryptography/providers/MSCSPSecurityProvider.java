/*
 * Exposes the current user's Windows certificate store through the SunMSCAPI JCA provider, both as
 * a certificate source and for private-key work. store() opens the store again on each call, so
 * newly imported certificates appear without refresh. withPrivateKey looks up the key entry that
 * matches a certificate and hands the key, with the SunMSCAPI provider object, to the caller's
 * operation.
 */
package md.cts.cryptography.providers;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The certificates and keys of Windows CryptoAPI (SunMSCAPI "Windows-MY"); used only on Windows.
 * Windows asks for the PIN itself.
 */
public final class MSCSPSecurityProvider implements CertificateProvider, SecurityOperationsProvider {

    private static final Logger logger = LoggerFactory.getLogger(MSCSPSecurityProvider.class);
    private static final String JCA_PROVIDER = "SunMSCAPI";

    @Override
    public String getId() {
        return "MSCSP";
    }

    private static KeyStore store() throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("Windows-MY", JCA_PROVIDER);
        // Windows-MY needs no stream or password; loading with nulls reads the store from the
        // system.
        store.load(null, null);
        return store;
    }

    @Override
    public List<CertificateModel> getCertificates(boolean privateOnly) {
        List<CertificateModel> result = new ArrayList<>();
        try {
            KeyStore store = store();
            for (String alias : Collections.list(store.aliases())) {
                Certificate cert = store.getCertificate(alias);
                // hasKey goes into the model, so callers can tell which certificates have a usable
                // private key.
                boolean hasKey = store.isKeyEntry(alias);
                // With privateOnly, certificates without a key entry are left out; otherwise every
                // X.509 certificate is listed.
                if (cert instanceof X509Certificate x509 && (hasKey || !privateOnly)) {
                    result.add(new CertificateModel(getId(), x509, hasKey));
                }
            }
        } catch (IOException | GeneralSecurityException ex) {
            logger.error("Windows-MY certificates", ex);
        }
        return result;
    }

    @Override
    public void refresh() {
        // the store is read at each call
    }

    @Override
    public <T> T withPrivateKey(CertificateModel certificate, char[] pin, KeyOperation<T> operation)
            throws OperationFailedException, InvalidPinException {
        try {
            KeyStore store = store();
            // The alias is found by matching the certificate against the store; a certificate that
            // the store does not hold gives null.
            String alias = store.getCertificateAlias(certificate.getCertificate());
            if (alias == null || !store.isKeyEntry(alias)) {
                throw new OperationFailedException("exception.card.not_found");
            }
            // The pin argument is not used here, as the key is fetched with a null password; the
            // provider is passed on so the operation can get Signature or Cipher instances that
            // accept this key.
            return operation.run((PrivateKey) store.getKey(alias, null), Security.getProvider(JCA_PROVIDER));
        } catch (OperationFailedException | InvalidPinException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new OperationFailedException("exception.general.unknown_problem", ex);
        }
    }
}
