/*
 * Loads a PKCS#11 library through JNA, initializes it with OS locking, and keeps the slots whose
 * token is initialized in readers. poll compares the current slot list with readers. It reports
 * REMOVED for a card that is gone or whose serial number changed, and INSERTED for a new one. Card
 * and CardReaderManager use the pkcs11 binding and the listener field directly, and Card takes
 * this object's lock around its calls. check, text and version are shared helpers for return codes
 * and fixed-width fields.
 */
package md.cts.pkcs11.cards;

import static ru.rutoken.pkcs11jna.Pkcs11Constants.*;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.cards.observers.CardReaderEvent;
import md.ghesar.Intern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import ru.rutoken.pkcs11jna.CK_C_INITIALIZE_ARGS;
import ru.rutoken.pkcs11jna.CK_INFO;
import ru.rutoken.pkcs11jna.CK_SLOT_INFO;
import ru.rutoken.pkcs11jna.CK_TOKEN_INFO;
import ru.rutoken.pkcs11jna.CK_VERSION;
import ru.rutoken.pkcs11jna.Pkcs11;

/**
 * One loaded PKCS#11 module. Every call into the module holds this object's lock, so the listener
 * never re-initialises the module under another call.
 */
public final class CardSelector {

    private static final Logger logger = LoggerFactory.getLogger(CardSelector.class);

    /**
     * Shared with Card, which locks this object before using the binding.
     */
    final Pkcs11 pkcs11;
    private final String path;
    /** slot id to the slot, for the slots that hold a card */
    final Map<Long, CardReader> readers = new ConcurrentHashMap<>();
    /**
     * Set and cleared by CardReaderManager, and null while no listener runs.
     */
    Thread listener;

    CardSelector(String path) {
        this.path = path;
        // Native.load throws UnsatisfiedLinkError when the library cannot be loaded; loadDriver
        // catches it.
        pkcs11 = Native.load(path, Pkcs11.class);
        initialize();
    }

    private void initialize() {
        CK_C_INITIALIZE_ARGS args = new CK_C_INITIALIZE_ARGS();
        // CKF_OS_LOCKING_OK lets the module use the OS's own locking for calls from several
        // threads.
        args.flags = new NativeLong(CKF_OS_LOCKING_OK);
        long rv = pkcs11.C_Initialize(args).longValue();
        // An already initialized module counts as success, as happens when the library was
        // initialized earlier in the process.
        if (rv != CKR_OK && rv != CKR_CRYPTOKI_ALREADY_INITIALIZED) {
            throw new IllegalStateException("C_Initialize of " + path + ": 0x" + Long.toHexString(rv));
        }
    }

    public String getPkcs11ModuleName() {
        return path;
    }

    /** The module's C_GetInfo as text. */
    public synchronized String getPkcs11ModuleInfo() {
        CK_INFO info = new CK_INFO();
        long rv = pkcs11.C_GetInfo(info).longValue();
        if (rv != CKR_OK) {
            return "C_GetInfo: 0x" + Long.toHexString(rv);
        }
        return "Manufacturer: " + text(info.manufacturerID) + "\r\nDescription: " + text(info.libraryDescription)
                + "\r\nCryptoki version: " + version(info.cryptokiVersion)
                + "\r\nLibrary version: " + version(info.libraryVersion);
    }

    /** Reads the slots (re-initialising the module first if so set) and gives the changes as events. */
    synchronized List<CardReaderEvent> poll() {
        List<CardReaderEvent> events = new ArrayList<>();
        // When this setting is on, each poll finalizes and re-initializes the module, which ends
        // every open session; that is why all calls share this lock.
        if (Intern.resetOnSlotListRefresh) {
            pkcs11.C_Finalize(null);
            initialize();
        }
        NativeLongByReference count = new NativeLongByReference();
        NativeLong[] slots = new NativeLong[0];
        // Reads the list in two calls, first the count with no buffer and then the ids. CK_TRUE
        // asks only for slots with a token present. A failure in either call leaves the list
        // empty, so every known card is reported removed.
        if (pkcs11.C_GetSlotList(CK_TRUE, null, count).longValue() == CKR_OK && count.getValue().intValue() > 0) {
            slots = new NativeLong[count.getValue().intValue()];
            // Fills the array so that no element is null when it is passed to the native call.
            Arrays.fill(slots, new NativeLong(0));
            if (pkcs11.C_GetSlotList(CK_TRUE, slots, count).longValue() != CKR_OK) {
                slots = new NativeLong[0];
            }
        }
        Set<Long> present = new HashSet<>();
        for (NativeLong slot : slots) {
            CK_TOKEN_INFO info = new CK_TOKEN_INFO();
            // A slot whose token info cannot be read, or whose token is not initialized, is
            // treated as holding no card.
            if (pkcs11.C_GetTokenInfo(slot, info).longValue() != CKR_OK
                    || (info.flags.longValue() & CKF_TOKEN_INITIALIZED) == 0) {
                continue;
            }
            long slotId = slot.longValue();
            present.add(slotId);
            CardReader old = readers.get(slotId);
            // Same slot but a different serial number means the card was swapped, which yields
            // REMOVED and then INSERTED, both with the slot's same global id.
            if (old != null && !old.getCard().getSerialNumber().equals(text(info.serialNumber))) {
                events.add(remove(slotId));
                old = null;
            }
            if (old == null) {
                CK_SLOT_INFO slotInfo = new CK_SLOT_INFO();
                // The result of C_GetSlotInfo is not checked.
                pkcs11.C_GetSlotInfo(slot, slotInfo);
                CardReader reader = new CardReader(CardReaderManager.get().globalId(path, slotId),
                        text(slotInfo.slotDescription), new Card(this, slotId, info));
                readers.put(slotId, reader);
                logger.info("card in slot {} of {}", slotId, path);
                events.add(new CardReaderEvent(CardReaderEvent.Action.INSERTED, reader.getGlobalId()));
            }
        }
        // Iterates over a copy of the keys because remove deletes from readers. Any slot not seen
        // in this poll is reported removed.
        for (Long slotId : new ArrayList<>(readers.keySet())) {
            if (!present.contains(slotId)) {
                events.add(remove(slotId));
            }
        }
        return events;
    }

    /** Forgets all cards and finalizes the module. */
    synchronized List<CardReaderEvent> unload() {
        List<CardReaderEvent> events = new ArrayList<>();
        for (Long slotId : new ArrayList<>(readers.keySet())) {
            events.add(remove(slotId));
        }
        // Finalizes the module after all its cards have been forgotten; the return code is
        // ignored.
        pkcs11.C_Finalize(null);
        return events;
    }

    private CardReaderEvent remove(Long slotId) {
        logger.info("card out of slot {} of {}", slotId, path);
        // Callers pass only ids taken from readers, so the removed entry is present.
        return new CardReaderEvent(CardReaderEvent.Action.REMOVED, readers.remove(slotId).getGlobalId());
    }

    long openSession(long slotId) throws OperationFailedException {
        NativeLongByReference session = new NativeLongByReference();
        // Opens a serial read-write session; check turns a failure into an
        // OperationFailedException.
        check(pkcs11.C_OpenSession(new NativeLong(slotId), new NativeLong(CKF_SERIAL_SESSION | CKF_RW_SESSION),
                null, null, session));
        return session.getValue().longValue();
    }

    void closeSession(long session) {
        pkcs11.C_CloseSession(new NativeLong(session));
    }

    /**
     * Any code other than CKR_OK becomes the generic operation failure, carrying the code in hex
     * in its cause.
     */
    static void check(NativeLong rv) throws OperationFailedException {
        if (rv.longValue() != CKR_OK) {
            throw new OperationFailedException("exception.card.operation_failed",
                    new IllegalStateException("PKCS#11 error 0x" + Long.toHexString(rv.longValue())));
        }
    }

    static String text(byte[] padded) {
        // PKCS#11 text fields are fixed width and padded with spaces, which trim removes; "1234"
        // followed by spaces gives "1234".
        return new String(padded, StandardCharsets.UTF_8).trim();
    }

    static String version(CK_VERSION v) {
        // Masks each byte as unsigned, so a byte stored as -1 prints as 255.
        return (v.major & 0xff) + "." + (v.minor & 0xff);
    }
}
