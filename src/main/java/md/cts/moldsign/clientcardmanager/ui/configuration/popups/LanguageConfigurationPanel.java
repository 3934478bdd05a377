/*
 * Builds an Options tab with a combo box of the shipped languages, each named in its own language,
 * and preselects the one saved under the Locale property. When the dialog saves, it writes the
 * chosen tag back. Combo positions and TAGS positions are the same, so the constructor and
 * onSaveConfiguration both depend on the items being added in TAGS order.
 */
package md.cts.moldsign.clientcardmanager.ui.configuration.popups;

import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;

/**
 * Options tab that chooses the locale read at the next start.
 */
public class LanguageConfigurationPanel extends javax.swing.JPanel implements ConfigurationSaveInterface {

    /** The languages that translations ship, English first as the default. */
    private static final String[] TAGS = {"en", "ro"};

    /**
     * Item i shows the language of TAGS[i]; that pairing is how a selection maps back to a tag.
     */
    final JComboBox<String> cbxLanguage = new JComboBox<>();

    public LanguageConfigurationPanel() {
        for (String tag : TAGS) {
            Locale locale = Locale.forLanguageTag(tag);
            // Names each language in itself and capitalizes the first letter, so "ro" shows as
            // "Română" and "en" as "English".
            String name = locale.getDisplayLanguage(locale);
            cbxLanguage.addItem(name.substring(0, 1).toUpperCase(locale) + name.substring(1));
        }
        // A missing property reads as "", which becomes the root locale with language "".
        String saved = PropertiesLoader.getProperties("Locale").getProperty("Locale", "");
        // Only the language part is compared, so a saved "ro-MD" finds "ro" at index 1, while ""
        // or an unlisted language gives -1.
        int index = Arrays.asList(TAGS).indexOf(Locale.forLanguageTag(saved).getLanguage());
        // Clamps -1 to 0, so a missing or unknown setting selects English.
        cbxLanguage.setSelectedIndex(Math.max(index, 0));
        initComponents();
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        JLabel lblLanguage = new JLabel(bundle.getString("language.label"));
        lblLanguage.setLabelFor(cbxLanguage);
        JLabel lblRestart = new JLabel(bundle.getString("language.restart"));

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        // The label and the combo sit in one row, with the restart note below; the combo is held
        // at its preferred width.
        layout.setHorizontalGroup(layout.createParallelGroup()
                .addGroup(layout.createSequentialGroup()
                        .addComponent(lblLanguage)
                        .addComponent(cbxLanguage, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addComponent(lblRestart));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblLanguage)
                        .addComponent(cbxLanguage, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addComponent(lblRestart)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
    }

    @Override
    public void onSaveConfiguration() {
        // Stores the tag at the selected position, for example index 1 stores "ro".
        PropertiesLoader.setProperty("Locale", "Locale", TAGS[cbxLanguage.getSelectedIndex()]);
    }
}
