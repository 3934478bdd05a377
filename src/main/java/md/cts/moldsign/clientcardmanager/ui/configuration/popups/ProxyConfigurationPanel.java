/*
 * Swing panel that edits the HTTP proxy settings kept in the "PKCS11" properties: a use flag, a
 * host and a port. The constructor reads the three values, builds the widgets, fills them in, and
 * enables the host and port fields only while the use box is checked. Each toggle of the box
 * applies that rule again. onSaveConfiguration writes all three values back and then calls
 * PropertiesLoader.setupHttpProxy.
 */
package md.cts.moldsign.clientcardmanager.ui.configuration.popups;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;

/**
 * @noinspection ALL
 */
public class ProxyConfigurationPanel extends javax.swing.JPanel implements ConfigurationSaveInterface {

    /**
     * The values are read before initComponents, but they are put into the widgets only
     * afterwards, because the fields are null until initComponents creates them.
     */
    public ProxyConfigurationPanel() {
        String proxyUse = PropertiesLoader.getProperties("PKCS11").getProperty("http_proxy_use");
        String proxyHost = PropertiesLoader.getProperties("PKCS11").getProperty("http_proxy_url");
        String proxyPort = PropertiesLoader.getProperties("PKCS11").getProperty("http_proxy_port");
        initComponents();
        txtProxyHost.setText(proxyHost);
        txtProxyPort.setText(proxyPort);
        // Only the exact string "true" checks the box. A null, missing or "TRUE" value leaves it
        // unchecked, and the literal-first equals never throws on null.
        cbxUseProxy.setSelected("true".equals(proxyUse));
        setActiveStatus();
    }

    /**
     * The fields keep their text while disabled, and onSaveConfiguration still saves that text.
     */
    private void setActiveStatus() {
        if (cbxUseProxy.isSelected()) {
            txtProxyHost.setEnabled(true);
            txtProxyPort.setEnabled(true);
        } else {
            txtProxyHost.setEnabled(false);
            txtProxyPort.setEnabled(false);
        }
    }

    /**
     * Lays out the use check box, a separator, and then the host and port labels and fields in two
     * aligned columns inside a title-bordered panel that fills this one.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("translations"); // NOI18N
        JPanel jPanel1 = new JPanel();
        cbxUseProxy = new JCheckBox();
        JSeparator jSeparator1 = new JSeparator();
        JLabel lblProxyHost = new JLabel();
        JLabel lblProxyPort = new JLabel();
        txtProxyHost = new JTextField();
        txtProxyPort = new JTextField();

        jPanel1.setBorder(BorderFactory.createTitledBorder(bundle.getString("propertiesconfiguration.label.proxy_configuration"))); // NOI18N

        cbxUseProxy.setText(bundle.getString("propertiesconfiguration.label.proxy_use")); // NOI18N
        cbxUseProxy.addActionListener(this::cbxUseProxyActionPerformed);

        lblProxyHost.setLabelFor(txtProxyHost);
        lblProxyHost.setText(bundle.getString("propertiesconfiguration.label.proxy_host")); // NOI18N

        lblProxyPort.setLabelFor(txtProxyPort);
        lblProxyPort.setText(bundle.getString("propertiesconfiguration.label.proxy_port")); // NOI18N

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(
                                jPanel1Layout.createParallelGroup()
                                        .addComponent(cbxUseProxy)
                                        .addComponent(jSeparator1)
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addGroup(jPanel1Layout.createParallelGroup()
                                                        .addComponent(lblProxyHost)
                                                        .addComponent(lblProxyPort))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(jPanel1Layout.createParallelGroup()
                                                        .addComponent(txtProxyHost)
                                                        .addComponent(txtProxyPort))
                                        )
                        )
                        .addContainerGap()
        );
        // The separator has a fixed height of 10, the host and port rows are 9 apart, and the
        // bottom gap starts at 82 and can grow.
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(cbxUseProxy)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(lblProxyHost)
                                .addComponent(txtProxyHost, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        )
                        .addGap(9, 9, 9)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(lblProxyPort)
                                .addComponent(txtProxyPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap(82, Short.MAX_VALUE)
        );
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

    private void cbxUseProxyActionPerformed(ActionEvent evt) {
        setActiveStatus();
    }

    /**
     * The flag is stored as "true" or "false" through String.valueOf, and the host and port are
     * stored exactly as typed, even while the fields are disabled. setupHttpProxy is called only
     * after all three writes, so it works from the new values.
     */
    @Override
    public void onSaveConfiguration() {
        PropertiesLoader.setProperty("PKCS11", "http_proxy_use", String.valueOf(cbxUseProxy.isSelected()));
        PropertiesLoader.setProperty("PKCS11", "http_proxy_url", txtProxyHost.getText());
        PropertiesLoader.setProperty("PKCS11", "http_proxy_port", txtProxyPort.getText());

        PropertiesLoader.setupHttpProxy();
    }

    /**
     * Declared here but assigned in initComponents; they stay null until it runs.
     */
    private JCheckBox cbxUseProxy;
    private JTextField txtProxyHost;
    private JTextField txtProxyPort;
}
