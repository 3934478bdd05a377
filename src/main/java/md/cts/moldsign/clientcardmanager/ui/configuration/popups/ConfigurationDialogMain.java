/*
 * Shows a configuration dialog with a banner, a tabbed pane and OK and Close buttons. The
 * constructor adds no tabs: callers must call initTabs afterwards, which adds the drivers,
 * language and proxy panels and packs the dialog again. OK asks each tab that implements
 * ConfigurationSaveInterface to save, in tab order, and then disposes the dialog. Close, Escape
 * and the window close button dispose it without saving.
 */
package md.cts.moldsign.clientcardmanager.ui.configuration.popups;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;

import md.ghesar.Resource;

public class ConfigurationDialogMain extends JDialog {
    /**
     * Used by initTabs; initComponents loads its own copy of the same bundle.
     */
    private final ResourceBundle resource = ResourceBundle.getBundle("translations");
    private JTabbedPane configurationTabs;

    public ConfigurationDialogMain() {
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // WHEN_IN_FOCUSED_WINDOW lets Escape close the dialog from any focused child, without
        // saving.
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // The components must exist before pack, so that the size comes from their preferred
        // sizes.
        initComponents();
        pack();
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        JLabel lblBanner = new JLabel();
        lblBanner.setOpaque(true);
        lblBanner.setBackground(new Color(15, 24, 56));
        lblBanner.setIcon(new ImageIcon(Resource.getImage("/MoldSign 2.jpg")));
        configurationTabs = new JTabbedPane();
        JButton btnClose = new JButton();
        JButton btnOk = new JButton();
        ResourceBundle bundle = ResourceBundle.getBundle("translations");

        setTitle(bundle.getString("configurationdialog.title"));
        setIconImage(Resource.getImage("/applogo.png"));

        btnClose.setText(bundle.getString("button.close"));
        btnClose.addActionListener(e -> dispose());

        btnOk.setText(bundle.getString("button.ok"));
        btnOk.addActionListener(this::btnOkActionPerformed);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The banner and tabs span the full width. A gap from 0 to MAX pushes OK and Close to the
        // right edge.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(lblBanner, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(configurationTabs)
                                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addGap(0, 0, Short.MAX_VALUE)
                                                .addComponent(btnOk)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(btnClose)))
                                .addContainerGap())
        );
        // The banner is fixed at 34 px high, and the tabs start at 360 px and take all extra
        // height. The buttons share a baseline.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(lblBanner, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(configurationTabs, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(btnClose)
                                        .addComponent(btnOk))
                                .addContainerGap())
        );
    }

    private void btnOkActionPerformed(ActionEvent evt) {
        // The tab panels are children of the pane, and the instanceof check skips any child that
        // cannot save.
        Component[] components = configurationTabs.getComponents();
        for (Component c : components) {
            if (c instanceof ConfigurationSaveInterface ci) {
                ci.onSaveConfiguration();
            }
        }
        // Runs only after every save returns; an exception from a save leaves the dialog open.
        dispose();
    }


    /**
     * init all tabs
     */
    public void initTabs() {
        // New panels are made on each call, so calling initTabs twice adds a second set of tabs.
        DriversConfigurationPanel dcp = new DriversConfigurationPanel();
        LanguageConfigurationPanel lcp = new LanguageConfigurationPanel();
        ProxyConfigurationPanel pcp = new ProxyConfigurationPanel();

        configurationTabs.add(resource.getString("configurationtab.settings"), dcp);
        configurationTabs.add(resource.getString("configurationtab.language"), lcp);
        configurationTabs.add(resource.getString("configurationtab.proxy"), pcp);
        // Packs again so that the dialog grows to fit the added panels.
        pack();
    }
}
