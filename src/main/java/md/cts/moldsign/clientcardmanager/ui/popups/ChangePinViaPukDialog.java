package md.cts.moldsign.clientcardmanager.ui.popups;

import md.cts.moldsign.clientcardmanager.panels.MainPanel;
import md.cts.pkcs11.cards.Card;

public class ChangePinViaPukDialog extends javax.swing.JDialog {

    public ChangePinViaPukDialog(java.awt.Frame parent, boolean modal, MainPanel mainPanel) {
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
