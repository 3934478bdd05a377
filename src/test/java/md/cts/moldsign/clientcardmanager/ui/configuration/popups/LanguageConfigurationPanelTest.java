package md.cts.moldsign.clientcardmanager.ui.configuration.popups;

import static org.junit.jupiter.api.Assertions.assertEquals;

import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;

import org.junit.jupiter.api.Test;

class LanguageConfigurationPanelTest {

    @Test
    void chosenLanguageIsSavedForTheNextStart() {
        PropertiesLoader.init();
        LanguageConfigurationPanel panel = new LanguageConfigurationPanel();
        assertEquals("Română", panel.cbxLanguage.getItemAt(1));
        panel.cbxLanguage.setSelectedIndex(1);
        panel.onSaveConfiguration();
        try {
            PropertiesLoader.init();
            assertEquals("ro", PropertiesLoader.getProperties("Locale").getProperty("Locale"));
            assertEquals(1, new LanguageConfigurationPanel().cbxLanguage.getSelectedIndex());
        } finally {
            PropertiesLoader.setProperty("Locale", "Locale", "en");
        }
    }
}
