/*
 * Panel for one tab of the card view: a sortable certificate table above three buttons that show
 * the selected certificate, change the PIN and set a new PIN through the PUK. The constructor
 * first fills the model with entries that have both a certificate and a private key.
 * refreshTableData later rereads the token and replaces the rows with every entry that has a
 * certificate. Showing a certificate writes it to a new .der file in the application temp folder
 * and opens that file with the desktop's default handler. The two PIN buttons look up the slot and
 * card again at click time and open their dialogs only when both exist.
 */
package md.cts.moldsign.clientcardmanager.panels;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;

import md.cts.moldsign.clientcardmanager.models.CertificateTableModel;
import md.cts.moldsign.clientcardmanager.models.ImageRenderer;
import md.cts.moldsign.clientcardmanager.ui.popups.ChangePinDialog;
import md.cts.moldsign.clientcardmanager.ui.popups.ChangePinViaPukDialog;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.gov.stisc.Single;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TablePanelHolder extends JPanel {

    private static final Logger logger = LoggerFactory.getLogger(TablePanelHolder.class);

    private final ResourceBundle rbundle = ResourceBundle.getBundle("translations");

    /**
     * Handed to ChangePinViaPukDialog; this class does nothing else with it.
     */
    private final MainPanel mpanel;
    private final Long slotGlobalId;

    /**
     * Must exist before initComponents, which installs it on the table.
     */
    private CertificateTableModel certModel = null;

    public TablePanelHolder(Long slotGlobalId, MainPanel pnl) {

        this.slotGlobalId = slotGlobalId;

        List<CertificateFull> listCerts = getCertificatesWithPresentPrivateKeys();
        certModel = new CertificateTableModel(listCerts);

        initComponents();

        // Column 0 holds ImageIcon values from the model, so it needs an image renderer; 40 px is
        // enough for the icon.
        tblCertificateTable.getColumnModel().getColumn(0).setCellRenderer(new ImageRenderer());
        tblCertificateTable.getColumnModel().getColumn(0).setMaxWidth(40);

        mpanel = pnl;

        tblCertificateTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click anywhere on the table opens the selected certificate, the same as
                // the display button.
                if (e.getClickCount() == 2) {
                    displayCertificateData();
                }
            }
        });
    }

    /**
     * Returns an empty list when the slot is not found. Otherwise it keeps only the entries that
     * have both a private key and a certificate.
     */
    private List<CertificateFull> getCertificatesWithPresentPrivateKeys() {
        List<CertificateFull> tmpCertificates = new ArrayList<>();

        CardReader slot = CardReaderManager.get().getSlotByGlobalId(slotGlobalId);
        if (slot == null) {
            return tmpCertificates;
        }

        List<CertificateFull> allCertificates = CardObjectManipulation.getInstance(slotGlobalId).getPKCS11Certificates();
        for (CertificateFull certificateFull : allCertificates) {
            if (certificateFull.isPrivateKeyPresent() && certificateFull.hasCert()) {
                tmpCertificates.add(certificateFull);
            }
        }

        return tmpCertificates;
    }

    public void displayCertificateData() {
        int selectedRow = tblCertificateTable.getSelectedRow();
        // getSelectedRow gives -1 when no row is selected.
        if (selectedRow != -1) {
            // the table may be sorted, so map the view row to the model row
            CertificateFull cf = certModel.getCertificateAt(tblCertificateTable.convertRowIndexToModel(selectedRow));

            // Picks random names such as "_123456789.der" until one does not yet exist in the temp
            // folder, so an earlier export is never overwritten.
            Random r = new Random();
            File tempDerFile;
            do {
                String randomS = Integer.toString(r.nextInt());
                tempDerFile = new File(Single.appTempDir + File.separator + "_" + randomS + ".der");
            } while (tempDerFile.exists());

            // save reports success as a boolean. When it fails, nothing is opened and the user
            // gets no message.
            boolean ok = cf.save(tempDerFile.getPath());

            if (ok) {
                try {
                    // Hands the file to the operating system's default program for .der files. Any
                    // IOException is only logged.
                    Desktop.getDesktop().open(tempDerFile);
                } catch (IOException ex) {
                    logger.error("", ex);
                }
            }
        } else {
            // With no selection the message depends on whether the table is empty. The same text
            // is used for both the dialog title and its body.
            if (tblCertificateTable.getRowCount() == 0) {
                JOptionPane.showMessageDialog(this, rbundle.getString("generalprofile.error_msg.no_certificates"), rbundle.getString("generalprofile.error_msg.no_certificates"), JOptionPane.ERROR_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(this, rbundle.getString("generalprofile.error_msg.select_certificate"), rbundle.getString("generalprofile.error_msg.select_certificate"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * refreshCertificates must come first so that cleanCertificateList reads the current token
     * contents. On OperationFailedException the error is logged and the table keeps its old rows.
     */
    public void refreshTableData() {
        try {
            CardObjectManipulation.getInstance(slotGlobalId).refreshCertificates();
            List<CertificateFull> list = cleanCertificateList();
            certModel.setCerts(list);
        } catch (OperationFailedException ex) {
            logger.error("", ex);
        }
    }

    /**
     * Unlike the constructor's filter, this one keeps entries without a private key; the model's
     * icon column shows which ones lack one.
     */
    private List<CertificateFull> cleanCertificateList() {
        List<CertificateFull> cleanList = new ArrayList<>();

        List<CertificateFull> cert = CardObjectManipulation.getInstance(slotGlobalId).getPKCS11Certificates();

        // keep only entries that hold an X509 certificate
        for (CertificateFull tokCert : cert) {
            if (tokCert.hasCert()) {
                cleanList.add(tokCert);
            } else {
                logger.info("X509 not found");
            }
        }

        return cleanList;
    }

    private void initComponents() {

        JButton btnDisplayCertificate = new JButton();
        JButton jbtnChangePin = new JButton();
        JButton jbtnNewPin = new JButton();

        ResourceBundle bundle = ResourceBundle.getBundle("translations");

        btnDisplayCertificate.setText(bundle.getString("secureprofilepanel.display_certificate_data"));
        btnDisplayCertificate.addActionListener(e -> btnDisplayCertificateActionPerformed(e));

        jbtnChangePin.setText(bundle.getString("cardinfopanel.change_pin"));
        jbtnChangePin.addActionListener(e -> jbtnChangePinActionPerformed(e));

        jbtnNewPin.setText(bundle.getString("cardinfopanel.new_pin"));
        jbtnNewPin.addActionListener(e -> jbtnNewPinActionPerformed(e));

        tblCertificateTable = new JTable();
        // Sorting makes view rows differ from model rows, which is why displayCertificateData
        // converts the index.
        tblCertificateTable.setAutoCreateRowSorter(true);
        tblCertificateTable.setModel(certModel);
        tblCertificateTable.setGridColor(new Color(49, 106, 197));
        tblCertificateTable.setRowHeight(27);
        tblCertificateTable.setShowHorizontalLines(false);
        tblCertificateTable.setShowVerticalLines(false);
        // With reordering off, view column 0 stays the icon column that the constructor's renderer
        // and width settings target.
        tblCertificateTable.getTableHeader().setReorderingAllowed(false);

        JScrollPane jScrollPane1 = new JScrollPane();
        jScrollPane1.setPreferredSize(new Dimension(220, 210));
        jScrollPane1.setViewportView(tblCertificateTable);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The three 150 px buttons form a row under the table, right-aligned together with it.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addComponent(jScrollPane1)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(btnDisplayCertificate, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(jbtnNewPin, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(jbtnChangePin, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                        )
                    )
                )
        );
        layout.setVerticalGroup(
            layout.createSequentialGroup()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup()
                    .addComponent(btnDisplayCertificate)
                    .addComponent(jbtnChangePin)
                    .addComponent(jbtnNewPin)
                )
        );
    }

    private void btnDisplayCertificateActionPerformed(ActionEvent evt) {
        displayCertificateData();
    }

    /**
     * Works on whatever card is in the slot at click time. It does nothing if the slot or card is
     * missing.
     */
    private void jbtnChangePinActionPerformed(ActionEvent evt) {
        CardReader slot = CardReaderManager.get().getSlotByGlobalId(slotGlobalId);
        if (slot == null) {
            return;
        }

        Card card = slot.getCard();
        if (card == null) {
            return;
        }

        // The dialog is given the reader name and the current card before it is shown, positioned
        // over this panel.
        ChangePinDialog cpi = new ChangePinDialog(null, true);
        cpi.setCrdName(slot.getName());
        cpi.initiateCustomStringForFS();
        cpi.refreshCardInfo(card);
        cpi.setLocationRelativeTo(this);
        cpi.setVisible(true);
    }

    /**
     * Same guards and setup as the change-PIN handler, but this dialog also receives the parent
     * MainPanel.
     */
    private void jbtnNewPinActionPerformed(ActionEvent evt) {

        CardReader slot = CardReaderManager.get().getSlotByGlobalId(slotGlobalId);
        if (slot == null) {
            return;
        }

        Card card = slot.getCard();
        if (card == null) {
            return;
        }

        ChangePinViaPukDialog cpvp = new ChangePinViaPukDialog(null, true, mpanel);
        cpvp.setCrdName(slot.getName());
        cpvp.initiateCustomStringForFS();
        cpvp.refreshCardInfo(card);
        cpvp.setLocationRelativeTo(this);
        cpvp.setVisible(true);
    }

    private javax.swing.JTable tblCertificateTable;
}
