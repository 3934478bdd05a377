/*
 * Shows the details of the card in one reader slot: serial number, version, the free and total
 * memory sizes for the private and public areas, and whether the PIN and PUK are locked. Below
 * these, a tabbed area holds the certificate panel. The slot is looked up by its global id each
 * time, never held, so the panel keeps working when the card is swapped or removed. The
 * constructor builds the read-only fields and adds one TablePanelHolder tab, passing itself as the
 * parent for that tab's PIN dialogs. refreshCardInfo fills the fields and must be called again
 * each time the card data should be reread.
 */
package md.cts.moldsign.clientcardmanager.panels;

import java.awt.Color;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.exceptions.InvalidCardException;
import md.ghesar.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainPanel extends javax.swing.JPanel {

    private static final Logger logger = LoggerFactory.getLogger(MainPanel.class);

    /**
     * Colours for the PIN and PUK status text: green when the code is usable, red when it is
     * locked.
     */
    private static final Color COLOR_OK_GREEN = new Color(30, 190, 30);
    private static final Color COLOR_FAIL_RED = new Color(190, 30, 30);

    /**
     * The key used with CardReaderManager to find this panel's slot again on every refresh.
     */
    private final Long slotGlobalId;

    public MainPanel(Long slotGlobalId) {

        this.slotGlobalId = slotGlobalId;

        // Must run before the tab is added, because initComponents is what creates
        // certificateTabs.
        initComponents();

        // The holder gets this panel so that its change-PIN-via-PUK dialog can reach it.
        TablePanelHolder tph = new TablePanelHolder(slotGlobalId, this);
        // This replaces the holder's first list, which held only certificates with a private key,
        // with the full refreshed list of entries that carry a certificate, whether a key is
        // present or not.
        tph.refreshTableData();
        certificateTabs.add("Profile", tph);
    }

    /**
     * Builds every widget and lays them out. The text fields are all read-only and stay empty
     * until refreshCardInfo runs. Labels take their text from the "translations" resource bundle,
     * so a missing bundle or key raises MissingResourceException here and the panel is never
     * built.
     */
    private void initComponents() {

        jtfTotalPrivateMemory = new JTextField();
        JLabel lblFreePublicMemory = new JLabel();
        jtfFreePublicMemory = new JTextField();
        JLabel jlblSerialNumber = new JLabel();
        jtfFreePrivateMemory = new JTextField();
        JSeparator jSeparator1 = new JSeparator();
        JLabel lblTotalPublicMemory = new JLabel();
        JLabel lblFreePrivateMemory = new JLabel();
        jtxtCardVersion = new JTextField();
        jtfTotalPublicMemory = new JTextField();
        JLabel jlblCardVersion = new JLabel();
        JLabel lblTotalPrivateMemory = new JLabel();
        jtxtSerialNumber = new JTextField();

        jtfTotalPrivateMemory.setEditable(false);

        ResourceBundle bundle = ResourceBundle.getBundle("translations");

        lblFreePublicMemory.setText(bundle.getString("cardinfopanel.label.freePublicMemory"));

        jtfFreePublicMemory.setEditable(false);

        // Links the label to its field for accessibility and mnemonic focus.
        jlblSerialNumber.setLabelFor(jtxtSerialNumber);
        jlblSerialNumber.setText(bundle.getString("cardinfopanel.serial_number"));

        jtfFreePrivateMemory.setEditable(false);

        lblTotalPublicMemory.setText(bundle.getString("cardinfopanel.label.totalPublicMemoru"));

        lblFreePrivateMemory.setText(bundle.getString("cardinfopanel.label.freePrivateMemory"));

        jtxtCardVersion.setEditable(false);

        jtfTotalPublicMemory.setEditable(false);

        jlblCardVersion.setLabelFor(jtxtCardVersion);
        jlblCardVersion.setText(bundle.getString("cardinfopanel.card_version"));

        // Its 130 px preferred width keeps the label column at least that wide.
        lblTotalPrivateMemory.setText(bundle.getString("cardinfopanel.label.totalPrivateMemory"));

        jtxtSerialNumber.setEditable(false);

        JLabel lblPinStatus = new JLabel();
        JLabel lblPukStatus = new JLabel();
        jtfPinStatus = new JTextField();
        jtfPukStatus = new JTextField();

        lblPinStatus.setText(bundle.getString("cardinfopanel.label.PIN_status"));

        lblPukStatus.setText(bundle.getString("cardinfopanel.label.PUK_status"));

        jtfPinStatus.setEditable(false);

        jtfPukStatus.setEditable(false);

        // Wraps the tab pane so that the layout can add a container gap after it on the right and
        // at the bottom.
        JPanel certificatePanelHolder = new JPanel();
        certificateTabs = new JTabbedPane();

        GroupLayout certificatePanelHolderLayout = new GroupLayout(certificatePanelHolder);
        certificatePanelHolder.setLayout(certificatePanelHolderLayout);
        // The tab pane comes first in both directions, so it takes the holder's full size less the
        // trailing gap.
        certificatePanelHolderLayout.setHorizontalGroup(certificatePanelHolderLayout.createSequentialGroup().addComponent(certificateTabs).addContainerGap());
        certificatePanelHolderLayout.setVerticalGroup(certificatePanelHolderLayout.createSequentialGroup().addComponent(certificateTabs).addContainerGap());

        JPanel jPanel1 = new JPanel();
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The horizontal layout has a label column, an 18 px gap and a field column. The label
        // group is not resizable (false), so it is as wide as its widest label or the 130 px
        // preferred width of the private-memory label. Beside the total-memory and status fields
        // sit a second label column and the free-memory fields, which prefer 100 px and may grow.
        // The separator and the certificate holder span the full width.
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addComponent(jSeparator1)
                    .addContainerGap())
                .addComponent(certificatePanelHolder)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                        .addComponent(lblPukStatus, GroupLayout.Alignment.LEADING)
                        .addComponent(lblPinStatus, GroupLayout.Alignment.LEADING)
                        .addComponent(lblTotalPublicMemory, GroupLayout.Alignment.LEADING)
                        .addComponent(lblTotalPrivateMemory, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 130, Short.MAX_VALUE)
                        .addComponent(jlblCardVersion, GroupLayout.Alignment.LEADING)
                        .addComponent(jlblSerialNumber, GroupLayout.Alignment.LEADING))
                    .addGap(18, 18, 18)
                    .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addComponent(jtxtCardVersion)
                        .addComponent(jtxtSerialNumber, GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(jPanel1Layout.createSequentialGroup()
                                    .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                        .addComponent(jtfPinStatus)
                                        .addComponent(jtfPukStatus)))
                                .addComponent(jtfTotalPrivateMemory, GroupLayout.Alignment.LEADING)
                                .addComponent(jtfTotalPublicMemory, GroupLayout.Alignment.LEADING))
                            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                .addComponent(lblFreePrivateMemory)
                                .addComponent(lblFreePublicMemory))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jtfFreePrivateMemory, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                                .addComponent(jtfFreePublicMemory))))
                .addGap(10, 10, 10)))
        );
        // The vertical layout stacks the rows from top to bottom: serial number, card version,
        // private memory (total and free), public memory (total and free), PIN status, PUK status,
        // then the separator and the certificate area. BASELINE keeps each label level with the
        // text of its field.
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
               .addComponent(jlblSerialNumber)
               .addComponent(jtxtSerialNumber))
        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
               .addComponent(jlblCardVersion)
               .addComponent(jtxtCardVersion))
        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
               .addComponent(lblTotalPrivateMemory)
               .addComponent(jtfTotalPrivateMemory)
               .addComponent(lblFreePrivateMemory)
               .addComponent(jtfFreePrivateMemory))
        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
               .addComponent(jtfTotalPublicMemory)
               .addComponent(lblTotalPublicMemory)
               .addComponent(lblFreePublicMemory)
               .addComponent(jtfFreePublicMemory))
        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(lblPinStatus)
            .addComponent(jtfPinStatus))
        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(jtfPukStatus)
            .addComponent(lblPukStatus))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(certificatePanelHolder)
        );

        // A decorative image with a grey border sits to the left of the information panel, pinned
        // to the top.
        JLabel labelImage = new JLabel();

        labelImage.setIcon(new ImageIcon(Resource.getImage("/Potpis 2 resized.jpg"))); // NOI18N
        labelImage.setVerticalAlignment(SwingConstants.TOP);
        labelImage.setBorder(BorderFactory.createLineBorder(new Color(164, 164, 164)));

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Image and information panel sit side by side, with a small related gap between them and
        // container gaps at both edges.
        layout.setHorizontalGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(labelImage)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jPanel1)
            .addContainerGap());
        // Both columns start at the same top edge, inside a container gap above and below.
        layout.setVerticalGroup(layout.createSequentialGroup()
            .addContainerGap()
        .addGroup(layout.createParallelGroup()
            .addComponent(labelImage)
            .addComponent(jPanel1))
            .addContainerGap());
    }

    /**
     * Rereads the token and updates the fields. If the slot or card is gone it returns at once and
     * leaves the old values showing.
     */
    public void refreshCardInfo() {

        CardReader slot = CardReaderManager.get().getSlotByGlobalId(slotGlobalId);
        if (slot == null) {
            return;
        }

        Card card = slot.getCard();
        if (card == null) {
            return;
        }

        try {
            // This must run before the getters below so that they report current token data. If it
            // fails the error is logged and nothing on screen changes.
            card.readTokenInfo();
        } catch (InvalidCardException ex) {
            logger.error("", ex);
            return;
        }

        // Set outside the second try, so these two fields update even if a later memory or status
        // read throws.
        jtxtSerialNumber.setText(card.getSerialNumber());
        jtxtCardVersion.setText(card.getCardVersion());

        try {
            // Memory sizes are shown as plain numbers through String.valueOf. If a read throws
            // part way through, the fields set before it keep their new values and the rest keep
            // the old ones.
            jtfTotalPrivateMemory.setText(String.valueOf(card.getTotalPrivateMemory()));
            jtfFreePrivateMemory.setText(String.valueOf(card.getFreePrivateMemory()));
            jtfTotalPublicMemory.setText(String.valueOf(card.getTotalPublicMemory()));
            jtfFreePublicMemory.setText(String.valueOf(card.getFreePublicMemory()));

            // Only the text and its colour change; the field itself stays read-only.
            if (card.isPinLocked()) {
                jtfPinStatus.setForeground(COLOR_FAIL_RED);
                jtfPinStatus.setText("Locked");
            } else {
                jtfPinStatus.setForeground(COLOR_OK_GREEN);
                jtfPinStatus.setText("OK");
            }

            if (card.isPukLocked()) {
                jtfPukStatus.setForeground(COLOR_FAIL_RED);
                jtfPukStatus.setText("Locked");
            } else {
                jtfPukStatus.setForeground(COLOR_OK_GREEN);
                jtfPukStatus.setText("OK");
            }
        } catch (InvalidCardException ex) {
            logger.error("", ex);
        }
    }

    /**
     * These two status fields are public, so code outside this panel can reach them directly.
     */
    public javax.swing.JTextField jtfPinStatus;
    public javax.swing.JTextField jtfPukStatus;
    /**
     * Created in initComponents; the constructor adds the single "Profile" tab to it.
     */
    private javax.swing.JTabbedPane certificateTabs;
    private javax.swing.JTextField jtfFreePrivateMemory;
    private javax.swing.JTextField jtfFreePublicMemory;
    private javax.swing.JTextField jtfTotalPrivateMemory;
    private javax.swing.JTextField jtfTotalPublicMemory;
    private javax.swing.JTextField jtxtCardVersion;
    private javax.swing.JTextField jtxtSerialNumber;
}
