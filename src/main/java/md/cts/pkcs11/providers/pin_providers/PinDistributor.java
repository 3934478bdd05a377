package md.cts.pkcs11.providers.pin_providers;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import svelte.PinDlg;

/**
 * Keeps the PIN that a card worker used under the worker's session id until it is cleared.
 */
public final class PinDistributor {

    private static final Map<String, char[]> pins = new ConcurrentHashMap<>();

    private PinDistributor() {
    }

    public static char[] getPinForSession(String sessionId) {
        return pins.get(sessionId);
    }

    public static void clearPinSession(String sessionId) {
        pins.remove(sessionId);
    }

    /**
     * The given PIN, or, when none is given, the one the user types in PinDlg; kept under the
     * session id. A cancelled prompt fails the operation.
     */
    public static char[] obtainPin(String sessionId, char[] given) throws OperationFailedException {
        char[] pin = given;
        if (pin == null || pin.length == 0) {
            char[][] typed = new char[1][];
            Runnable ask = () -> PinDlg.display(null, (ok, value) -> typed[0] = ok ? value : null);
            // Swing is built on the event thread; a worker waits there for the modal prompt.
            if (SwingUtilities.isEventDispatchThread()) {
                ask.run();
            } else {
                try {
                    SwingUtilities.invokeAndWait(ask);
                } catch (InterruptedException | InvocationTargetException ex) {
                    throw new OperationFailedException("exception.pin.canceled", ex);
                }
            }
            pin = typed[0];
            if (pin == null) {
                throw new OperationFailedException("exception.pin.canceled");
            }
        }
        pins.put(sessionId, pin);
        return pin;
    }
}
