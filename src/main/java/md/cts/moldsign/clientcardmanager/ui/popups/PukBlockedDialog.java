package md.cts.moldsign.clientcardmanager.ui.popups;

/**
 * Tells the user at the desktop that the card's PUK is blocked.
 */
public class PukBlockedDialog {

    /** Returns at once: the notice is shown later on the event thread, without blocking it. */
    public void init() {
        PinBlockedDialog.show("pukblocked");
    }
}
