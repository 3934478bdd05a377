/*
 * Swing panel for the driver settings: a list of PKCS#11 driver library paths, an MSCSP switch
 * shown on Windows, and two flags for PDF preview and signature appearance. The constructor seeds
 * the vecDrivers vector from PropertiesLoader.readDrivers() and shows it in the JList. The choose
 * and remove buttons edit that vector and load or remove the driver in CardReaderManager at once.
 * Slower work (loading one driver, reloading all drivers, switching MSCSP) is put in a SwingWorker
 * that is handed to a ProgressBarDialog, and the dialog is shown last. The path list reaches the
 * "PKCS11" properties only when onSaveConfiguration is called, and the refresh button rebuilds
 * from PropertiesLoader.readDrivers(), not from vecDrivers.
 */
package md.cts.moldsign.clientcardmanager.ui.configuration.popups;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.MSCSPSecurityProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.clientcardmanager.models.ProgressBarModel;
import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.moldsign.clientcardmanager.ui.popups.ProgressBarDialog;
import md.cts.pkcs11.cards.CardReaderManager;
import md.gov.stisc.Single;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriversConfigurationPanel extends javax.swing.JPanel implements ConfigurationSaveInterface {
    private static final Logger logger = LoggerFactory.getLogger(DriversConfigurationPanel.class);
    /**
     * Static, so every instance of this panel shares these two flags and other code reads them
     * through the static getters. Both start true and are kept only in memory; onSaveConfiguration
     * does not write them.
     */
    private static boolean usePdfPreview = true;
    private static boolean signatureAppearance = true;
    private final ResourceBundle rbundle = ResourceBundle.getBundle("translations");
    /**
     * Working copy of the driver paths. The JList shows this vector through setListData, so
     * setListData is called again after each change for the list to show it.
     */
    private final Vector<String> vecDrivers;
    private JCheckBox checkBoxMscsp;
    private JCheckBox checkBoxPdfPreview;
    private JCheckBox checkBoxAppearance;
    private JList<String> jlDriversList;

    public DriversConfigurationPanel() {
        // Must run first, because it creates the check boxes and the list that the lines below
        // use.
        initComponents();
        Collection<String> drivers = PropertiesLoader.readDrivers();
        vecDrivers = new Vector<>(drivers);
        checkBoxMscsp.setSelected(PropertiesLoader.useMscsp());
        jlDriversList.setListData(vecDrivers);
        checkBoxPdfPreview.setSelected(usePdfPreview);
        checkBoxAppearance.setSelected(signatureAppearance);
        // The preview box is usable only while signature appearance is on, the same rule that
        // checkBoxAppearanceActionPerformed applies.
        checkBoxPdfPreview.setEnabled(signatureAppearance);
    }


    /**
     * Returns the shared static flag, which is already true before any panel has been built.
     */
    public static boolean getUsePdfPreview() {
        return usePdfPreview;
    }

    public static boolean getSignatureAppearance() {
        return signatureAppearance;
    }

    /**
     * Builds the widgets and wires their listeners. It lays out a title-bordered inner panel that
     * holds the description, the scrolling list, the check boxes and a row of three buttons, and
     * it stretches that inner panel to fill this one.
     */
    private void initComponents() {

        JPanel jPanel1 = new JPanel();
        JLabel lblDescription = new JLabel();
        JButton jbtnChooseDriver = new JButton();
        JScrollPane jScrollPane1 = new JScrollPane();
        jlDriversList = new JList<>();
        JButton jbtnRemoveDriver = new JButton();
        checkBoxMscsp = new JCheckBox("MSCSP ON");
        checkBoxPdfPreview = new JCheckBox("Pdf Preview ON");
        checkBoxAppearance = new JCheckBox("Signature Appearance ON");
        ResourceBundle bundle = ResourceBundle.getBundle("translations"); // NOI18N

        jPanel1.setBorder(BorderFactory.createTitledBorder(bundle.getString("propertiesconfiguration.label.driver_configuration"))); // NOI18N

        lblDescription.setText(bundle.getString("propertiesconfiguration.label.desc_text")); // NOI18N

        jbtnChooseDriver.setText(bundle.getString("propertiesconfiguration.btn.choose_driver")); // NOI18N
        jbtnChooseDriver.addActionListener(this::jbtnChooseDriverActionPerformed);

        jScrollPane1.setViewportView(jlDriversList);

        jbtnRemoveDriver.setText(bundle.getString("pcp.btn.remove_driver")); // NOI18N
        jbtnRemoveDriver.addActionListener(this::jbtnRemoveDriverActionPerformed);

        JButton jbtnRefreshDrivers = new JButton();
        jbtnRefreshDrivers.setText(bundle.getString("propertiesconfiguration.btn.refresh_drivers")); // NOI18N
        jbtnRefreshDrivers.addActionListener(this::jbtnRefreshDriversActionPerformed);

        // On other systems the MSCSP box is hidden, but its action listener is still registered
        // below.
        if (!Single.isWindows) {
            checkBoxMscsp.setVisible(false);
        }
        checkBoxMscsp.addActionListener(this::checkBoxMscspActionPerformed);
        // The item listener also fires for a programmatic setSelected that changes the state, such
        // as the one in the constructor, which writes back the value already stored.
        checkBoxPdfPreview.addItemListener(e -> usePdfPreview = e.getStateChange() == ItemEvent.SELECTED);
        checkBoxAppearance.addActionListener(this::checkBoxAppearanceActionPerformed);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Horizontally the list takes a preferred width of 433 and grows, while the appearance
        // box, the preview box and the button row align to the trailing edge.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 433, Short.MAX_VALUE)
                                .addComponent(lblDescription)
                                .addComponent(checkBoxMscsp)
                                .addComponent(checkBoxAppearance, GroupLayout.Alignment.TRAILING)
                                .addComponent(checkBoxPdfPreview, GroupLayout.Alignment.TRAILING)
                                .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                        .addComponent(jbtnChooseDriver)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jbtnRefreshDrivers)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jbtnRemoveDriver)))
                        .addContainerGap()
        );
        // Vertically the list takes a preferred height of 140 and grows, and the MSCSP and
        // appearance boxes share one baseline row.
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(lblDescription)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 140, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(checkBoxMscsp)
                                .addComponent(checkBoxAppearance))
                        .addComponent(checkBoxPdfPreview)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jbtnChooseDriver)
                                .addComponent(jbtnRemoveDriver)
                                .addComponent(jbtnRefreshDrivers))
                        .addContainerGap()
        );

        jbtnRefreshDrivers.getAccessibleContext().setAccessibleName("Refresh Drivers");
        jbtnRefreshDrivers.getAccessibleContext().setAccessibleDescription("");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                        .addContainerGap()
        );
        layout.setVerticalGroup(
                layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                        .addContainerGap()
        );
    }

    /**
     * Opens the chooser in the folder named by defaultDriverPath from the PKCS11 properties, or in
     * the chooser's default folder if that is null. Only .dll files are offered on Windows and
     * only .so files on Linux; on other systems no filter is added.
     */
    private void jbtnChooseDriverActionPerformed(ActionEvent evt) {
        FileNameExtensionFilter filterDriver = null;
        JFileChooser jfc;
        String driverPath = PropertiesLoader.getProperties("PKCS11").getProperty("defaultDriverPath");

        if (Single.isWindows) {
            filterDriver = new FileNameExtensionFilter("Driver file (.dll)", "dll");
        } else if (Single.isLinux) {
            filterDriver = new FileNameExtensionFilter("Driver file (.so)", "so");
        }

        if (driverPath != null) {
            jfc = new JFileChooser(new File(driverPath));
        } else {
            jfc = new JFileChooser();
        }

        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setAcceptAllFileFilterUsed(false);
        if (filterDriver != null)
            jfc.addChoosableFileFilter(filterDriver);


        int result = jfc.showOpenDialog(this);

        // Cancel or an error return from the chooser leaves the list and the loaded drivers
        // untouched.
        if (result == JFileChooser.APPROVE_OPTION) {
            final String driverName = jfc.getSelectedFile().getAbsolutePath();
            logger.debug("loading driver {}", driverName);

            // A path already listed is not added again.
            if (!vecDrivers.contains(driverName)) {
                // The path enters vecDrivers before the background load runs, so it is listed, and
                // saved by onSaveConfiguration, whether or not loadDriver succeeds.
                vecDrivers.add(driverName);

                SwingWorker<ProgressBarModel, String> worker = new SwingWorker<ProgressBarModel, String>() {

                    @Override
                    protected ProgressBarModel doInBackground() {
                        // Sends a progress label under the property name currentOperation.
                        // setProgress(100) then marks completion, and the returned model carries
                        // the message to show.
                        firePropertyChange("currentOperation", null, rbundle.getString("drivers.progress.set_driver"));
                        CardReaderManager.get().loadDriver(driverName);
                        // doInBackground runs off the event thread, so the list refresh is posted
                        // back to the Swing event thread.
                        SwingUtilities.invokeLater(() -> jlDriversList.setListData(vecDrivers));
                        setProgress(100);
                        return new ProgressBarModel(rbundle.getString("info_msg.driver_property_changed"), JOptionPane.INFORMATION_MESSAGE);
                    }
                };

                ProgressBarDialog pbd = new ProgressBarDialog(worker);
                pbd.setLocationRelativeTo(this);
                pbd.setVisible(true);
            }
        }
    }

    /**
     * With no selection, shows an error and stops. Otherwise the path is unloaded from
     * CardReaderManager only if it was actually removed from vecDrivers. The list is then redrawn
     * and the success message is shown in both cases.
     */
    private void jbtnRemoveDriverActionPerformed(ActionEvent evt) {

        if (jlDriversList.getSelectedValue() == null) {
            JOptionPane.showMessageDialog(this, rbundle.getString("error_msg.driver_not_selected"), rbundle.getString("error_msg.driver_not_selected"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        String driverToRemove = jlDriversList.getSelectedValue();
        if (vecDrivers.remove(driverToRemove)) {
            CardReaderManager.get().removeDriver(driverToRemove);
        }
        jlDriversList.setListData(vecDrivers);
        JOptionPane.showMessageDialog(this, rbundle.getString("info_msg.driver_succes_removed"), rbundle.getString("info_msg.driver_succes_removed"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Reloads every driver in the background from the stored driver list. Listening stops before
     * all drivers are removed and restarts only after the new list is loaded. Because
     * doInBackground may throw, an exception during loading means startListeners is not reached.
     */
    private void jbtnRefreshDriversActionPerformed(ActionEvent evt)
    {
        SwingWorker<ProgressBarModel, String> worker = new SwingWorker<ProgressBarModel, String>() {

            @Override
            protected ProgressBarModel doInBackground() throws Exception {
                List<String> driverLibs = PropertiesLoader.readDrivers();

                firePropertyChange("currentOperation", null, rbundle.getString("drivers.progress.refresh_drivers"));
                CardReaderManager.get().stopListening();
                CardReaderManager.get().removeAllDrivers();
                CardReaderManager.get().loadDriverLibList(driverLibs);
                CardReaderManager.get().startListeners();

                setProgress(100);
                return new ProgressBarModel(rbundle.getString("drivers.progress.refreshed_drivers"), JOptionPane.INFORMATION_MESSAGE);
            }
        };

        ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(this);
        pbd.setVisible(true);
    }

    /**
     * Acts only when the check box differs from the stored PropertiesLoader.useMscsp() flag, so
     * repeated clicks with the same state do nothing. On Windows, switching on registers one
     * MSCSPSecurityProvider under the name "MSCSP" with both provider managers and refreshes
     * certificates. The stored flag changes on any system.
     */
    private void checkBoxMscspActionPerformed(ActionEvent evt)
    {
        SwingWorker<ProgressBarModel, String> worker = new SwingWorker<ProgressBarModel, String>() {

            @Override
            protected ProgressBarModel doInBackground() {
                String msg = "MSCSP ON!";
                if (checkBoxMscsp.isSelected()) {
                    if (!PropertiesLoader.useMscsp()) {
                        if (Single.isWindows) {
                            MSCSPSecurityProvider msCspSecurityProvider = new MSCSPSecurityProvider();
                            SecurityOperationsProviderManager.registerProvider("MSCSP", msCspSecurityProvider);
                            GlobalCertificateProvider.get().registerProvider(msCspSecurityProvider, false);
                            GlobalCertificateProvider.get().refreshProviderCertificates();
                        }
                        PropertiesLoader.setUseMscsp(true);
                    }
                } else {
                    if (PropertiesLoader.useMscsp()) {
                        if (Single.isWindows) {
                            // Removes the provider by the same "MSCSP" name from the certificate
                            // provider and then from the operations manager, and then refreshes
                            // certificates so its entries drop out.
                            GlobalCertificateProvider.get().removeProvider("MSCSP");
                            SecurityOperationsProviderManager.removeProvider("MSCSP");
                            GlobalCertificateProvider.get().refreshProviderCertificates();
                        }
                        msg = "MSCSP OFF!";
                        PropertiesLoader.setUseMscsp(false);
                    }
                }
                setProgress(100);
                return new ProgressBarModel(msg, JOptionPane.INFORMATION_MESSAGE);
            }
        };

        ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(this);
        pbd.setVisible(true);
    }

    /**
     * Sets the shared appearance flag and enables the preview box only while appearance is on.
     * Disabling the preview box leaves usePdfPreview unchanged.
     */
    private void checkBoxAppearanceActionPerformed(ActionEvent evt) {
        if (checkBoxAppearance.isSelected()) {
            signatureAppearance = true;
            checkBoxPdfPreview.setEnabled(true);
        } else {
            signatureAppearance = false;
            checkBoxPdfPreview.setEnabled(false);
        }
    }

    /**
     * Joins the paths with "|" into the PKCS11 property driver_lib, keeping the list order. For
     * example, ["a.so", "b.so"] becomes "a.so|b.so", and an empty list becomes "". Only the driver
     * list is saved here; the MSCSP flag is set through setUseMscsp when the box is toggled.
     */
    @Override
    public void onSaveConfiguration() {
        StringBuilder allDrivers = new StringBuilder();
        for (String driver : vecDrivers) {
            allDrivers.append(driver);
            allDrivers.append("|");
        }
        // drop the trailing separator
        if (allDrivers.length() > 0) {
            allDrivers.setLength(allDrivers.length() - 1);
        }
        PropertiesLoader.setProperty("PKCS11", "driver_lib", allDrivers.toString());
    }
}
