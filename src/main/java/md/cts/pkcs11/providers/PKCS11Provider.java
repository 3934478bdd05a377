/*
 * Exposes the cards' certificates and private-key operations as one provider with id PKCS11,
 * through a single shared instance. getCertificates and refresh walk every slot id the reader
 * manager lists and go through that slot's CardObjectManipulation cache. A failure in one slot is
 * logged and the other slots still run. withPrivateKey finds the card that holds the certificate
 * and hands the PIN and the operation to it.
 */
package md.cts.pkcs11.providers;

import java.util.ArrayList;
import java.util.List;

import md.cts.cryptography.providers.CertificateProvider;
import md.cts.cryptography.providers.KeyOperation;
import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The certificates and private keys of the cards present: the "PKCS11" provider.
 */
public final class PKCS11Provider implements CertificateProvider, SecurityOperationsProvider {

    public static final String ID = "PKCS11";
    public static final PKCS11Provider INSTANCE = new PKCS11Provider();
    private static final Logger logger = LoggerFactory.getLogger(PKCS11Provider.class);

    /**
     * Private, so INSTANCE is the only object.
     */
    private PKCS11Provider() {
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public List<CertificateModel> getCertificates(boolean privateOnly) {
        List<CertificateModel> result = new ArrayList<>();
        for (Long slot : CardReaderManager.get().getSlotGlobalIds()) {
            try {
                for (CertificateFull full : CardObjectManipulation.getInstance(slot).getPKCS11Certificates()) {
                    // Objects whose value did not parse as X.509 are dropped. With privateOnly
                    // set, only certificates with a private key of the same CKA_ID remain, so for
                    // example a CA certificate stored without a key is skipped.
                    if (full.hasCert() && (!privateOnly || full.isPrivateKeyPresent())) {
                        result.add(new CertificateModel(ID, full.getCert(), full.isPrivateKeyPresent()));
                    }
                }
            } catch (RuntimeException ex) {
                logger.error("certificates of slot {}", slot, ex);
            }
        }
        return result;
    }

    @Override
    public void refresh() {
        for (Long slot : CardReaderManager.get().getSlotGlobalIds()) {
            try {
                // Rereads unconditionally, unlike getPKCS11Certificates, which reads only when the
                // card object changed.
                CardObjectManipulation.getInstance(slot).refreshCertificates();
            } catch (OperationFailedException | RuntimeException ex) {
                logger.error("refresh slot {}", slot, ex);
            }
        }
    }

    @Override
    public <T> T withPrivateKey(CertificateModel certificate, char[] pin, KeyOperation<T> operation)
            throws OperationFailedException, InvalidPinException {
        Card card = CardReaderManager.get().getCardByCertificate(certificate.getCertificate());
        // No card present holds this certificate.
        if (card == null) {
            throw new OperationFailedException("exception.card.not_found");
        }
        return card.withPrivateKey(certificate.getCertificate(), pin, operation);
    }
}
