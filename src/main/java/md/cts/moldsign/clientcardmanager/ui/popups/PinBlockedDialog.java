package md.cts.moldsign.clientcardmanager.ui.popups;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import md.ghesar.Resource;

/**
 * Tells the user at the desktop that the card's PIN is blocked.
 */
public class PinBlockedDialog {

    /** Returns at once: the notice is shown later on the event thread, without blocking it. */
    public void init() {
        show("pinblocked");
    }

    /** Shows the non-modal warning with the title and message keys prefix.title, prefix.msg. */
    static void show(String prefix) {
        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        SwingUtilities.invokeLater(() -> {
            JOptionPane pane = new JOptionPane(bundle.getString(prefix + ".msg"), JOptionPane.WARNING_MESSAGE);
            JDialog dialog = pane.createDialog(bundle.getString(prefix + ".title"));
            dialog.setModal(false);
            dialog.setIconImage(Resource.getImage("/applogo.png"));
            dialog.setAlwaysOnTop(true);
            // OK only hides the dialog of createDialog
            dialog.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentHidden(ComponentEvent e) {
                    dialog.dispose();
                }
            });
            dialog.setVisible(true);
        });
    }
}
