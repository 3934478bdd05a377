/*
 * Base form shared by the PIN dialogs. Each subclass passes a key prefix and implements apply,
 * which makes the card call. The caller must set the card through refreshCardInfo before OK is
 * pressed, because apply uses it; setCrdName and initiateCustomStringForFS fill the texts and size
 * the dialog. On OK the three fields are read, submit rejects an empty or mismatched new PIN
 * before apply runs, the char arrays are zeroed and the returned key picks the message. Only
 * prefix + ".msg.done" closes the form.
 */
package md.cts.moldsign.clientcardmanager.ui.popups;

import java.awt.Font;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;

import md.cts.pkcs11.cards.Card;
import md.ghesar.Resource;

/**
 * A card's name, a PIN or PUK field, the new PIN twice, OK and Cancel. OK shows the message of
 * submit and closes the dialog when the new PIN is set. Escape, Cancel and closing dispose it.
 */
abstract class PinFormDialog extends JDialog {

    /**
     * Loaded once per dialog and used both for labels and for the result messages in onOk.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("translations");
    /**
     * For example "changepin", giving "changepin.title" and "changepin.msg.done".
     */
    private final String prefix;
    private final JLabel lblCard = new JLabel();
    private final JLabel lblFirst = new JLabel();
    private final JLabel lblNew = new JLabel();
    private final JLabel lblConfirm = new JLabel();
    /**
     * Sets the preferred width to 16 columns; the three fields share one layout column.
     */
    private final JPasswordField pwdFirst = new JPasswordField(16);
    private final JPasswordField pwdNew = new JPasswordField(16);
    private final JPasswordField pwdConfirm = new JPasswordField(16);
    private final JButton btnOk = new JButton();
    private final JButton btnCancel = new JButton();

    /**
     * Package-private so that the subclasses' apply can reach it; it stays null until
     * refreshCardInfo is called.
     */
    Card card;

    /** prefix names the dialog's keys in translations: title, label.first, msg.done. */
    PinFormDialog(java.awt.Frame parent, boolean modal, String prefix) {
        super(parent, modal);
        this.prefix = prefix;
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Escape closes the dialog from any focused field, just as Cancel does.
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Enter in any field acts as OK.
        getRootPane().setDefaultButton(btnOk);
        setIconImage(Resource.getImage("/applogo.png"));
        initComponents();
    }

    private void initComponents() {
        lblCard.setFont(lblCard.getFont().deriveFont(Font.BOLD));
        // Ties each label to its field, so assistive tools announce the field by its label.
        lblFirst.setLabelFor(pwdFirst);
        lblNew.setLabelFor(pwdNew);
        lblConfirm.setLabelFor(pwdConfirm);
        btnOk.addActionListener(e -> onOk());
        btnCancel.addActionListener(e -> dispose());

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        // A column of labels, a column of fields beside it, and the two buttons aligned to the
        // right edge below them.
        layout.setHorizontalGroup(layout.createParallelGroup()
                .addComponent(lblCard)
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup()
                                .addComponent(lblFirst)
                                .addComponent(lblNew)
                                .addComponent(lblConfirm))
                        .addGroup(layout.createParallelGroup()
                                .addComponent(pwdFirst)
                                .addComponent(pwdNew)
                                .addComponent(pwdConfirm)))
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(btnOk)
                        .addComponent(btnCancel)));
        // Each label and its field share a baseline, with wider gaps after the card name and
        // before the buttons.
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(lblCard)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblFirst)
                        .addComponent(pwdFirst))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblNew)
                        .addComponent(pwdNew))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblConfirm)
                        .addComponent(pwdConfirm))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(btnOk)
                        .addComponent(btnCancel)));
    }

    public void setCrdName(String name) {
        lblCard.setText(name);
    }

    /** Sets the dialog's texts from translations. */
    public void initiateCustomStringForFS() {
        // The title and first label come from the subclass's prefix, and the new-PIN and confirm
        // labels are shared by every subclass.
        setTitle(bundle.getString(prefix + ".title"));
        lblFirst.setText(bundle.getString(prefix + ".label.first"));
        lblNew.setText(bundle.getString("pin.label.new"));
        lblConfirm.setText(bundle.getString("pin.label.confirm"));
        btnOk.setText(bundle.getString("btn.ok"));
        btnCancel.setText(bundle.getString("btn.cancel"));
        // Packs after the texts are set, so the size fits the translated strings.
        pack();
    }

    public void refreshCardInfo(Card card) {
        this.card = card;
    }

    /** Checks the PINs, calls the card and returns the key of the message to show. */
    String submit(char[] first, char[] newPin, char[] confirm) {
        // Rejects an empty new PIN or a confirmation that differs ("1234" against "1243") before
        // the card is touched; the first field is passed on without a check.
        if (newPin.length == 0 || !Arrays.equals(newPin, confirm)) {
            return "pin.msg.mismatch";
        }
        return apply(first, newPin);
    }

    /** The card call; returns prefix + ".msg.done" on success, else the key of the failure. */
    abstract String apply(char[] first, char[] newPin);

    private void onOk() {
        // Each call returns a new char array, which is why the three arrays can be zeroed after
        // use.
        char[] first = pwdFirst.getPassword();
        char[] newPin = pwdNew.getPassword();
        char[] confirm = pwdConfirm.getPassword();
        String key = submit(first, newPin, confirm);
        // Clears the PINs from memory once submit has returned, whether it succeeded or failed.
        Arrays.fill(first, '\0');
        Arrays.fill(newPin, '\0');
        Arrays.fill(confirm, '\0');
        // Success is recognized only by the key matching this dialog's prefix.
        boolean done = key.equals(prefix + ".msg.done");
        // A modal message over this form: information on success, error otherwise.
        JOptionPane.showMessageDialog(this, bundle.getString(key), getTitle(),
                done ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
        // On failure the form stays open with the typed values, so the user can correct them and
        // press OK again.
        if (done) {
            dispose();
        }
    }
}
