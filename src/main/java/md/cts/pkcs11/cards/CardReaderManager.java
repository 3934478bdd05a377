package md.cts.pkcs11.cards;

import iaik.x509.X509Certificate;

import java.util.Collection;
import java.util.List;

import md.cts.pkcs11.cards.observers.CardActionObserver;

/**
 * The loaded PKCS#11 modules, their slots and the listeners that report cards coming and going.
 */
public final class CardReaderManager {

    private static final CardReaderManager INSTANCE = new CardReaderManager();

    public static CardReaderManager get() {
        return INSTANCE;
    }

    public void registerCardActionObserver(CardActionObserver observer) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void loadDriverLibList(List<String> driverLibs) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void loadDriver(String driverLib) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void removeDriver(String driverLib) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void removeAllDrivers() {
        throw new UnsupportedOperationException("issue 3");
    }

    public void startListeners() {
        throw new UnsupportedOperationException("issue 3");
    }

    public void stopListening() {
        throw new UnsupportedOperationException("issue 3");
    }

    /** The slot with a card, or null. */
    public CardReader getSlotByGlobalId(Long slotGlobalId) {
        throw new UnsupportedOperationException("issue 3");
    }

    /** The global ids of the slots that hold a card now. */
    public List<Long> getSlotGlobalIds() {
        throw new UnsupportedOperationException("issue 3");
    }

    public Collection<CardSelector> getAllSelector() {
        throw new UnsupportedOperationException("issue 3");
    }

    /** The card that holds the certificate, or null. */
    public Card getCardByCertificate(X509Certificate certificate) {
        throw new UnsupportedOperationException("issue 3");
    }
}
