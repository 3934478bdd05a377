package md.cts.moldsign.clientcardmanager.ui.configuration.popups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.pkcs11.cards.CardLayerTest;
import md.cts.pkcs11.cards.CardReaderManager;

import org.junit.jupiter.api.Test;

/** Options > Settings: a driver chosen, removed and reloaded by Refresh, with OpenSC's module and no reader. */
class DriversConfigurationPanelTest {

    static final ResourceBundle bundle = ResourceBundle.getBundle("translations");

    /** A component of that type in a showing dialog, waiting up to 10 s for one. */
    static <T> T shown(Class<T> type) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                T found = window.isShowing() && window instanceof JDialog dialog
                        ? CardLayerTest.find(dialog.getContentPane(), type) : null;
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog with a " + type.getSimpleName());
    }

    /** Clicks the button as the user does, and closes the message that the action ends with. */
    static void click(Container panel, String key, String message) throws Exception {
        SwingUtilities.invokeLater(button(panel, bundle.getString(key))::doClick);
        if (key.endsWith("choose_driver")) {
            JFileChooser chooser = shown(JFileChooser.class);
            File module = opensc().toFile();
            SwingUtilities.invokeAndWait(() -> {
                chooser.setSelectedFile(module);
                chooser.approveSelection();
            });
        }
        JOptionPane pane = shown(JOptionPane.class);
        assertEquals(bundle.getString(message), pane.getMessage());
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
    }

    static JButton button(Container container, String text) {
        for (Component c : container.getComponents()) {
            JButton found = c instanceof JButton b && text.equals(b.getText()) ? b
                    : c instanceof Container inner ? button(inner, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static Path opensc() throws Exception {
        try (Stream<Path> dirs = Files.list(Paths.get("/usr/lib"))) {
            return dirs.map(d -> d.resolve("opensc-pkcs11.so")).filter(Files::exists).findFirst().orElseThrow();
        }
    }

    /** Whether the module is loaded and a listener watches it for readers. */
    static boolean watched(String module) {
        return CardReaderManager.get().getAllSelector().stream().anyMatch(s -> s.getPkcs11ModuleName().equals(module))
                && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("card-listener " + module) && t.isAlive());
    }

    @Test
    void driverIsChosenRemovedAndReloadedByRefresh() throws Exception {
        PropertiesLoader.init();
        PropertiesLoader.setProperty("PKCS11", "driver_lib", "");
        CardReaderManager.get().startListeners();
        String module = opensc().toString();
        DriversConfigurationPanel panel = new DriversConfigurationPanel();
        JList<?> list = CardLayerTest.find(panel, JList.class);
        boolean[] offEventThread = {false};
        list.addPropertyChangeListener("model", e -> offEventThread[0] |= !SwingUtilities.isEventDispatchThread());
        click(panel, "propertiesconfiguration.btn.choose_driver", "info_msg.driver_property_changed");
        assertTrue(watched(module));
        assertFalse(offEventThread[0]);
        panel.onSaveConfiguration();
        assertEquals(module, PropertiesLoader.getProperties("PKCS11").getProperty("driver_lib"));
        list.setSelectedIndex(0);
        click(panel, "pcp.btn.remove_driver", "info_msg.driver_succes_removed");
        assertFalse(watched(module));
        click(panel, "propertiesconfiguration.btn.refresh_drivers", "drivers.progress.refreshed_drivers");
        assertTrue(watched(module));
        CardReaderManager.get().removeAllDrivers();
    }
}
