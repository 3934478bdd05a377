package md.cts.moldsign.clientcardmanager.ui.configuration.popups;

/**
 * Options tab that chooses the locale read at the next start.
 */
public class LanguageConfigurationPanel extends javax.swing.JPanel implements ConfigurationSaveInterface {

    @Override
    public void onSaveConfiguration() {
        throw new UnsupportedOperationException("issue 4");
    }
}
