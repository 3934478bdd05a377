/*
 * An about dialog showing a banner image, an HTML page loaded from the /AboutPage.html classpath
 * resource into a read-only editor pane, a version label and a Close button. The constructor
 * builds the layout and packs it, then loads the page and writes the version text, so the dialog
 * size is fixed by pack before the page loads, with the scroll pane at its 225-pixel preferred
 * height.
 */
package md.cts.moldsign.clientcardmanager.ui.popups;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;

import md.ghesar.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutPageDialog extends javax.swing.JDialog {

    private static final Logger logger = LoggerFactory.getLogger(AboutPageDialog.class);
    private javax.swing.JEditorPane jepAboutDescription;
    private javax.swing.JLabel version;

    /**
     * Closing by window button, Escape key or the Close button all dispose the dialog rather than
     * hiding it.
     */
    public AboutPageDialog() {
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        getRootPane().registerKeyboardAction(s -> {
            this.dispose();
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        initComponents();
        pack();
        URL url = AboutPageDialog.class.getResource("/AboutPage.html");
        // Version text is written in the same try as setPage, so an IOException from loading the
        // page skips it and the label keeps the jLabel1 text from initComponents; the exception is
        // logged with an empty message.
        try {
            jepAboutDescription.setPage(url);
            ResourceBundle rbundle = ResourceBundle.getBundle("translations");
            String versionName = rbundle.getString("application.version");
            String versionNumber = "2.4.14";
            // The label is HTML so the version number, here 2.4.14, can be coloured green after
            // the translated prefix.
            String versionLabelText = "<html>" + versionName + " <font color='green'>" + versionNumber + "</font></html>";
            version.setText(versionLabelText);
        } catch (IOException ex) {
            logger.error("", ex);
        }
    }

    private void initComponents() {
        JLabel imgAboutPage = new javax.swing.JLabel();
        imgAboutPage.setOpaque(true);
        // Same banner colour and image as the top label in MainScreen.
        imgAboutPage.setBackground(new Color(15, 24, 56));
        imgAboutPage.setIcon(new javax.swing.ImageIcon(Resource.getImage("/MoldSign 2.jpg")));
        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        JButton btnClose = new javax.swing.JButton();
        btnClose.setText(bundle.getString("aboutpagepanel.button.close"));
        btnClose.addActionListener(ae -> {
            dispose();
        });
        JScrollPane jScrollPane2 = new javax.swing.JScrollPane();
        jepAboutDescription = new javax.swing.JEditorPane();
        version = new javax.swing.JLabel();
        setTitle(bundle.getString("aboutpagedialog.title"));
        setIconImage(Resource.getImage("/applogo.png"));
        jepAboutDescription.setEditable(false);
        jepAboutDescription.setBorder(null);
        jScrollPane2.setViewportView(jepAboutDescription);
        // Placeholder text, replaced by the constructor once the page has loaded.
        version.setText("jLabel1");
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, the version label sits left and the Close button right with a stretchable
        // gap between them, while the banner and scroll pane span the full width; a 12-pixel gap
        // closes the right edge.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(version)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(btnClose))
                                        .addComponent(imgAboutPage, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jScrollPane2))
                                .addGap(12, 12, 12))
        );
        // Vertically: container gap, banner, unrelated gap, scroll pane (225 preferred, growing
        // without limit), unrelated gap, then the button and label on a shared baseline, and a
        // final container gap.
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(imgAboutPage)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 225, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(btnClose)
                                        .addComponent(version))
                                .addContainerGap())
        );
    }
}
