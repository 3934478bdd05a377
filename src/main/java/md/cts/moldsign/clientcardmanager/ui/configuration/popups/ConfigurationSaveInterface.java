package md.cts.moldsign.clientcardmanager.ui.configuration.popups;

/**
 * A tab of the Options dialog that saves its settings on OK.
 */
public interface ConfigurationSaveInterface {

    void onSaveConfiguration();
}
