/*
 * Builds a read-only text report of the running platform and the PKCS#11 setup and shows it in a
 * dialog. The constructor wires Escape and the window close to disposal and lays out a banner,
 * caption, scrolling text area and Close button, but leaves the text area empty; fillInformation
 * must be called afterwards to write the report. The report takes operating system and Java
 * properties from System, the configured driver entries from PropertiesLoader, and a name and info
 * line for each selector that CardReaderManager holds.
 */
package md.cts.moldsign.clientcardmanager.ui.popups;

import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JTextArea;

import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.CardSelector;
import md.ghesar.Resource;

/**
 * A dialog listing system, Java and PKCS#11 driver information for diagnostics.
 */
public class DiagnosticDialog extends javax.swing.JDialog {
    public DiagnosticDialog() {
        setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
        // Escape anywhere in the focused window disposes the dialog, like the Close button; the
        // binding is on the root pane so it works whichever child has focus.
        getRootPane().registerKeyboardAction(e -> dispose(), javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);
        initComponents();
        // Sizing happens here, so the preferred height of 400 for the scroll pane in the vertical
        // group sets the initial height; text appended later scrolls inside the pane instead of
        // resizing the window.
        pack();
    }

    /**
     * Appends each line with a CRLF ending and never clears the area, so calling this twice
     * repeats the whole report. An empty driver list still prints the heading followed by a
     * notice, and the selector section stays empty when there are no selectors.
     */
    public void fillInformation() {
        diag.append("Checking operating system...");
        diag.append("\r\n");

        diag.append("Operating System: " + System.getProperty("os.name") + ", (" + System.getProperty("os.arch") + ")");
        diag.append("\r\n");

        diag.append("Java Version: " + System.getProperty("java.version"));
        diag.append("\r\n");
        diag.append("\r\n");
        diag.append("driver libs:");
        diag.append("\r\n");

        List<String> drivers = PropertiesLoader.readDrivers();
        if (drivers.isEmpty()) {
            diag.append("No drivers configured...");
            diag.append("\r\n");
        }
        for (String driver : drivers) {
            diag.append(driver + "\r\n");
        }
        diag.append("\r\n");

        // Each selector contributes its module name, its module info, then a blank line separating
        // it from the next.
        Collection<CardSelector> drvList = CardReaderManager.get().getAllSelector();
        for (CardSelector drv : drvList) {
            diag.append(drv.getPkcs11ModuleName());
            diag.append("\r\n");
            diag.append(drv.getPkcs11ModuleInfo());
            diag.append("\r\n");
            diag.append("\r\n");
        }

    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        setTitle(bundle.getString("diagnosticsdialog.title"));
        setIconImage(Resource.getImage("/applogo.png"));
        
        javax.swing.JLabel lblBanner = new javax.swing.JLabel();
        javax.swing.JButton btnClose = new javax.swing.JButton();
        javax.swing.JLabel lblCaption = new javax.swing.JLabel();
        javax.swing.JScrollPane jScrollPane1 = new javax.swing.JScrollPane();

        // The text area is kept in a field because fillInformation writes into it after
        // construction.
        diag = new JTextArea();
        

        lblBanner.setOpaque(true);
        lblBanner.setBackground(new java.awt.Color(15, 24, 56));
        lblBanner.setIcon(new javax.swing.ImageIcon(Resource.getImage("/MoldSign 2.jpg")));

        btnClose.setText(bundle.getString("aboutpagepanel.button.close"));
        btnClose.addActionListener(e -> dispose());

        lblCaption.setText(bundle.getString("menu.menu_item.diagnostic"));

        diag.setEditable(false);
        diag.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 13)); // NOI18N
                
        jScrollPane1.setViewportView(diag);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(lblBanner, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblCaption)
                    .addComponent(jScrollPane1)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnClose)))
                .addContainerGap()
        );
        
        layout.setVerticalGroup(
           layout.createSequentialGroup()
               .addContainerGap()
               .addComponent(lblBanner)
               .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
               .addComponent(lblCaption)
               .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
               .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
               .addGap(8, 8, 8)
               .addComponent(btnClose)
               .addGap(8, 8, 8)
               .addContainerGap()
        );
    }

    private JTextArea diag;
}
