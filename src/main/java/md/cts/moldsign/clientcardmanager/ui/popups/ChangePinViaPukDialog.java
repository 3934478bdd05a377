/*
 * Supplies the card's setPinWithPuk call to PinFormDialog, with the PUK taken from the first
 * field. On success it asks the main panel, if one was given, to reload the card's data. The
 * returned key picks the message, and "newpin.msg.done" matches the "newpin" prefix, so only
 * success closes the dialog.
 */
package md.cts.moldsign.clientcardmanager.ui.popups;

import md.cts.moldsign.clientcardmanager.panels.MainPanel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets a new PIN with the PUK (the SO PIN), which also unblocks a blocked PIN; then the card
 * window shows the new PIN status.
 */
public class ChangePinViaPukDialog extends PinFormDialog {

    private static final Logger logger = LoggerFactory.getLogger(ChangePinViaPukDialog.class);

    /**
     * May be null, in which case no refresh happens.
     */
    private final MainPanel mainPanel;

    public ChangePinViaPukDialog(java.awt.Frame parent, boolean modal, MainPanel mainPanel) {
        super(parent, modal, "newpin");
        this.mainPanel = mainPanel;
    }

    @Override
    String apply(char[] puk, char[] newPin) {
        try {
            card.setPinWithPuk(puk, newPin);
            logger.info("new PIN set with the PUK");
            if (mainPanel != null) {
                // Runs only after the card accepted the PUK, and before the success message is
                // shown.
                mainPanel.refreshCardInfo();
            }
            return "newpin.msg.done";
        } catch (InvalidPinException ex) {
            // A wrong PUK returns its own key and keeps the form open.
            logger.warn("wrong PUK: {}", ex.getMessage());
            return "newpin.msg.wrong_puk";
        } catch (OperationFailedException ex) {
            logger.error("", ex);
            return "pin.msg.failed";
        }
    }
}
