/*
 * Supplies the card's changePin call to PinFormDialog, which first checks the new PIN against its
 * confirmation. The returned key chooses the message; "changepin.msg.done" matches the "changepin"
 * prefix, so only success closes the dialog.
 */
package md.cts.moldsign.clientcardmanager.ui.popups;

import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Changes the card's PIN: the current PIN, then the new PIN twice.
 */
public class ChangePinDialog extends PinFormDialog {

    private static final Logger logger = LoggerFactory.getLogger(ChangePinDialog.class);

    public ChangePinDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal, "changepin");
    }

    @Override
    String apply(char[] oldPin, char[] newPin) {
        try {
            card.changePin(oldPin, newPin);
            logger.info("PIN changed");
            return "changepin.msg.done";
        } catch (InvalidPinException ex) {
            logger.warn("wrong PIN: {}", ex.getMessage());
            return "changepin.msg.wrong_pin";
        } catch (OperationFailedException ex) {
            logger.error("", ex);
            return "pin.msg.failed";
        }
    }
}
