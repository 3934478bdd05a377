/*
 * Caches, per slot global id, the certificate objects read from that slot's card together with the
 * card object they came from. getInstance gives one shared object per id. getPKCS11Certificates
 * rereads through refreshCertificates when the slot's current card is a different object from the
 * cached one, then returns a copy of the list. Both methods are synchronized on the instance, so a
 * read and a refresh of one slot never interleave.
 */
package md.cts.pkcs11.cards.certificates;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The certificate objects of the token in one slot, read once per card and again on refresh.
 */
public final class CardObjectManipulation {

    private static final Logger logger = LoggerFactory.getLogger(CardObjectManipulation.class);
    /**
     * One object per slot id; computeIfAbsent on the concurrent map stops two threads from
     * creating two objects for the same id.
     */
    private static final Map<Long, CardObjectManipulation> INSTANCES = new ConcurrentHashMap<>();

    private final Long slotGlobalId;
    private Card card;
    private List<CertificateFull> certificates = new ArrayList<>();

    private CardObjectManipulation(Long slotGlobalId) {
        this.slotGlobalId = slotGlobalId;
    }

    public static CardObjectManipulation getInstance(Long slotGlobalId) {
        return INSTANCES.computeIfAbsent(slotGlobalId, CardObjectManipulation::new);
    }

    /** The certificates last read, read now if the slot's card is not the one they came from. */
    public synchronized List<CertificateFull> getPKCS11Certificates() {
        CardReader slot = CardReaderManager.get().getSlotByGlobalId(slotGlobalId);
        // Identity comparison: any other card object triggers a read. A slot the manager no longer
        // knows keeps the old list.
        if (slot != null && slot.getCard() != card) {
            try {
                refreshCertificates();
            } catch (OperationFailedException e) {
                logger.error("", e);
            }
        }
        // A copy, so callers cannot change the cached list.
        return new ArrayList<>(certificates);
    }

    public synchronized void refreshCertificates() throws OperationFailedException {
        CardReader slot = CardReaderManager.get().getSlotByGlobalId(slotGlobalId);
        if (slot == null) {
            throw new OperationFailedException("exception.card.not_found");
        }
        certificates = slot.getCard().readCertificates();
        // card is set only after readCertificates returned, so a failed read keeps the old card
        // and the next get tries again.
        card = slot.getCard();
    }
}
