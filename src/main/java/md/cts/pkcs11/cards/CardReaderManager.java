/*
 * A single registry of loaded PKCS#11 modules, keyed by library path. Loading a module creates a
 * CardSelector, polls it once and sends the resulting events to every observer. While listening is
 * on, each selector also gets a daemon thread that polls it every second. Global ids map a module
 * path and slot number to a counter value, so a slot keeps its id across card swaps and reloads.
 * Methods that change the set of modules or listeners are synchronized on the manager, while the
 * lookups read the concurrent maps without that lock.
 */
package md.cts.pkcs11.cards;

import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.cards.observers.CardActionObserver;
import md.cts.pkcs11.cards.observers.CardReaderEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The loaded PKCS#11 modules, their slots and the listeners that report cards coming and going.
 */
public final class CardReaderManager {

    private static final Logger logger = LoggerFactory.getLogger(CardReaderManager.class);
    private static final CardReaderManager INSTANCE = new CardReaderManager();
    private static final long POLL_MILLIS = 1000;

    /**
     * Copy-on-write, so observers can be added while a listener thread is delivering events.
     */
    private final List<CardActionObserver> observers = new CopyOnWriteArrayList<>();
    private final Map<String, CardSelector> selectors = new ConcurrentHashMap<>();
    /**
     * Keys have the form "path#slotId". Ids start at 1 and entries are never removed, even by
     * removeDriver.
     */
    private final Map<String, Long> globalIds = new ConcurrentHashMap<>();
    private final AtomicLong nextGlobalId = new AtomicLong(1);
    private volatile boolean listening;

    public static CardReaderManager get() {
        return INSTANCE;
    }

    /** The program-wide id of a module's slot, the same each time the slot is seen. */
    Long globalId(String path, long slotId) {
        // computeIfAbsent is atomic, so concurrent polls get one id per key. The first slot seen
        // gets 1, the next 2, and a slot seen again later gets its earlier id back.
        return globalIds.computeIfAbsent(path + "#" + slotId, k -> nextGlobalId.getAndIncrement());
    }

    public void registerCardActionObserver(CardActionObserver observer) {
        observers.add(observer);
    }

    /**
     * Each event goes to every observer in turn, on the calling thread: either a listener thread
     * or the caller of load or remove.
     */
    private void send(List<CardReaderEvent> events) {
        for (CardReaderEvent event : events) {
            observers.forEach(observer -> observer.onCardAction(event));
        }
    }

    public void loadDriverLibList(List<String> driverLibs) {
        driverLibs.forEach(this::loadDriver);
    }

    /** Loads the module and reports its cards; a running listener set gets one more listener. */
    public synchronized void loadDriver(String driverLib) {
        // A path already loaded is ignored, so each path has at most one selector.
        if (selectors.containsKey(driverLib)) {
            return;
        }
        try {
            CardSelector selector = new CardSelector(driverLib);
            selectors.put(driverLib, selector);
            logger.info("loaded {}", driverLib);
            send(selector.poll());
            if (listening) {
                startListener(selector);
            }
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            logger.error("cannot load {}", driverLib, e);
        }
    }

    /** Unloads the module; its cards are reported removed. */
    public synchronized void removeDriver(String driverLib) {
        CardSelector selector = selectors.remove(driverLib);
        if (selector != null) {
            // The listener is stopped and joined before unload, so no poll runs against the
            // finalized module.
            stopListener(selector);
            send(selector.unload());
        }
    }

    public synchronized void removeAllDrivers() {
        // Iterates over a copy of the keys because removeDriver removes entries from the map.
        new ArrayList<>(selectors.keySet()).forEach(this::removeDriver);
    }

    public synchronized void startListeners() {
        // Set first so that any module loaded later also gets a listener.
        listening = true;
        selectors.values().forEach(this::startListener);
    }

    public synchronized void stopListening() {
        listening = false;
        selectors.values().forEach(this::stopListener);
    }

    private void startListener(CardSelector selector) {
        // A selector that already has a thread gets no second one.
        if (selector.listener != null) {
            return;
        }
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    // A runtime failure in a poll is logged and the loop continues. An interrupt
                    // ends the thread, because sleep throws immediately if the interrupt arrived
                    // during a poll.
                    send(selector.poll());
                } catch (RuntimeException e) {
                    logger.error("", e);
                }
                try {
                    Thread.sleep(POLL_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "card-listener " + selector.getPkcs11ModuleName());
        // A daemon thread, so a listener never keeps the JVM alive.
        thread.setDaemon(true);
        selector.listener = thread;
        thread.start();
    }

    private void stopListener(CardSelector selector) {
        Thread thread = selector.listener;
        // Cleared before joining, so a later startListener can create a fresh thread.
        selector.listener = null;
        if (thread != null) {
            thread.interrupt();
            try {
                // Waits for any poll in progress to finish. If the caller is interrupted while
                // waiting, it restores the interrupt flag and stops waiting.
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The slot with a card, or null. */
    public CardReader getSlotByGlobalId(Long slotGlobalId) {
        // Searches the slots that currently hold a card; a slot that has been emptied gives null.
        for (CardSelector selector : selectors.values()) {
            for (CardReader reader : selector.readers.values()) {
                if (reader.getGlobalId().equals(slotGlobalId)) {
                    return reader;
                }
            }
        }
        return null;
    }

    /** The global ids of the slots that hold a card now. */
    public List<Long> getSlotGlobalIds() {
        List<Long> ids = new ArrayList<>();
        for (CardSelector selector : selectors.values()) {
            selector.readers.values().forEach(reader -> ids.add(reader.getGlobalId()));
        }
        return ids;
    }

    public Collection<CardSelector> getAllSelector() {
        return new ArrayList<>(selectors.values());
    }

    /** The card that holds the certificate, or null. */
    public Card getCardByCertificate(X509Certificate certificate) {
        // Reads each slot's certificates through CardObjectManipulation and returns the card of
        // the first slot holding an equal certificate.
        for (Long id : getSlotGlobalIds()) {
            for (CertificateFull cert : CardObjectManipulation.getInstance(id).getPKCS11Certificates()) {
                if (certificate.equals(cert.getCert())) {
                    CardReader reader = getSlotByGlobalId(id);
                    // The slot may have been emptied since its id was listed, which gives null.
                    return reader == null ? null : reader.getCard();
                }
            }
        }
        return null;
    }
}
