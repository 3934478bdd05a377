/*
 * Keeps one tray icon per card slot, keyed by the event's slot global id, and opens or closes it
 * as card reader events report insertion or removal. Each event is moved onto the Swing event
 * thread before the maps or trays are touched. An insertion also starts a certificate check, and
 * an OK result schedules Coco.displayOneByOne. Intern.useClassicSystemTray picks which map and
 * tray type is used, so it must not change between an insert and its removal, or the removal looks
 * in the other map and finds nothing.
 */
package md.cts.moldsign.clientcardmanager.start;

import cargo.DartBoss;
import cargo.DartCallback;

import java.util.HashMap;

import javax.swing.SwingUtilities;

import md.cts.moldsign.clientcardmanager.ui.main.GnomeCardTray;
import md.cts.moldsign.clientcardmanager.ui.main.MotoCardTray;
import md.cts.pkcs11.cards.observers.CardActionObserver;
import md.cts.pkcs11.cards.observers.CardReaderEvent;
import md.ghesar.Intern;

import svelte.Coco;

/**
 * Manager for displaying desktop applet.
 */
public final class CardManager implements CardActionObserver {

    /**
     * hashmap with system tray icons based on slot id
     */
    private final HashMap<Long, GnomeCardTray> cardTrayList;
    /**
     * Used instead of cardTrayList when the classic tray flag is set; both maps are only read and
     * written from doAction.
     */
    private final HashMap<Long, MotoCardTray> cardMotoTrayList;

    public CardManager() {
        cardTrayList = new HashMap<>();
        cardMotoTrayList = new HashMap<>();
    }

    /**
     * The callback's thread is not fixed here, so an OK result is handed back through invokeLater;
     * any other code does nothing.
     */
    private static void startRenewal() {
        DartBoss.startCheckCertificate( code -> {
            if (code == DartCallback.Code.OK) {
                SwingUtilities.invokeLater(Coco::displayOneByOne);
            }
        });
    }

    @Override
    public void onCardAction(CardReaderEvent event) {
        // Defers all work to the event thread, whatever thread delivers the event, so the HashMaps
        // need no locking.
        SwingUtilities.invokeLater(() -> doAction(event));
    }

    private void doAction(CardReaderEvent event) {
        CardReaderEvent.Action action = event.getAction();
        Long slotGlobalId = event.getSlotGlobalId();
        /*
         * handle inserted action
         */
        if (action == CardReaderEvent.Action.INSERTED) {
            SwingUtilities.invokeLater(CardManager::startRenewal);
            /*
             * if classic system tray is used
             */
            if (Intern.useClassicSystemTray) {
                MotoCardTray tray = new MotoCardTray();
                // A second insert for the same slot replaces the map entry; the earlier tray
                // object is no longer reachable from this map.
                cardMotoTrayList.put(slotGlobalId, tray);
                tray.showTray(slotGlobalId);
            } /* use gnome system tray */ else {
                GnomeCardTray tray = new GnomeCardTray();
                cardTrayList.put(slotGlobalId, tray);
                tray.showTray(slotGlobalId);
            }
        } /*
         * handle removed action
         * if classic system tray is used
         */ else if (action == CardReaderEvent.Action.REMOVED) {
            if (Intern.useClassicSystemTray) {
                // A removal for a slot with no stored tray is ignored.
                MotoCardTray tray = cardMotoTrayList.get(slotGlobalId);
                if (tray != null) {
                    tray.closeTray();
                    cardMotoTrayList.remove(slotGlobalId);
                }
            } /* use gnome system tray */ else {
                GnomeCardTray tray = cardTrayList.get(slotGlobalId);
                if (tray != null) {
                    tray.closeTray();
                    cardTrayList.remove(slotGlobalId);
                }
            }
        }
    }
}
