package md.cts.pkcs11.cards.certificates;

import java.util.List;

import md.cts.pkcs11.cards.exceptions.OperationFailedException;

/**
 * The certificate objects of the token in one slot.
 */
public final class CardObjectManipulation {

    public static CardObjectManipulation getInstance(Long slotGlobalId) {
        throw new UnsupportedOperationException("issue 3");
    }

    public List<CertificateFull> getPKCS11Certificates() {
        throw new UnsupportedOperationException("issue 3");
    }

    public void refreshCertificates() throws OperationFailedException {
        throw new UnsupportedOperationException("issue 3");
    }
}
