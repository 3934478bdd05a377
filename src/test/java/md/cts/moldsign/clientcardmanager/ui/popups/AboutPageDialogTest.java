package md.cts.moldsign.clientcardmanager.ui.popups;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import javax.swing.JEditorPane;
import javax.swing.JLabel;

import md.cts.pkcs11.cards.CardLayerTest;

import org.junit.jupiter.api.Test;

class AboutPageDialogTest {

    @Test
    void aboutShowsThePageAndTheVersion() throws Exception {
        AboutPageDialog dialog = new AboutPageDialog();
        JEditorPane page = CardLayerTest.find(dialog.getContentPane(), JEditorPane.class);
        // an HTML page loads in the background
        for (int i = 0; i < 50 && !page.getText().contains("Client Card Manager"); i++) {
            Thread.sleep(100);
        }
        assertTrue(page.getText().contains("Client Card Manager"), page.getText());
        Field version = AboutPageDialog.class.getDeclaredField("version");
        version.setAccessible(true);
        String text = ((JLabel) version.get(dialog)).getText();
        assertTrue(text.contains("Version <font color='green'>2.4.14</font>"), text);
        dialog.dispose();
    }
}
