package md.cts.moldsign.clientcardmanager.ui.popups;

import md.cts.pkcs11.cards.Card;

public class ChangePinDialog extends javax.swing.JDialog {

    public ChangePinDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        throw new UnsupportedOperationException("issue 4");
    }

    public void setCrdName(String name) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void initiateCustomStringForFS() {
        throw new UnsupportedOperationException("issue 4");
    }

    public void refreshCardInfo(Card card) {
        throw new UnsupportedOperationException("issue 4");
    }
}
