package md.cts.moldsign.clientcardmanager.ui.main;

import dorkbox.systemTray.Menu;
import dorkbox.systemTray.MenuItem;
import dorkbox.systemTray.SystemTray;

import java.awt.event.ActionEvent;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tray icon for one card slot, shown through the dorkbox library. Each instance holds at most one
 * tray until closeTray runs.
 */
public final class GnomeCardTray {

    private static final Logger logger = LoggerFactory.getLogger(GnomeCardTray.class);
    private static final URL tray_active = GnomeTray.class.getResource("/tray_active32px_XP.png");
    private SystemTray systemTray = null;
    private MainScreen ms = null;

    public void showTray(Long slotGlobalId) {
        if (tray_active == null) {
            return;
        }
        // A second call while the tray is up does nothing, even with another slot id.
        if (systemTray != null) {
            return;
        }
        // The slot id in the name keeps trays of different slots apart.
        String uniqueName = "MoldTrayCard-" + slotGlobalId;
        systemTray = SystemTray.get(uniqueName);
        if (systemTray == null) {
            logger.error("Unable to load SystemTray!");
            return;
        }
        systemTray.setImage(tray_active);

        Menu mainMenu = systemTray.getMenu();
        mainMenu.add(new MenuItem("Open Card", (ActionEvent e) -> {
            // ms holds only the most recently opened window, which is the one closeTray disposes.
            ms = new MainScreen(slotGlobalId);
        }));
    }

    public void closeTray() {
        if (ms != null) {
            ms.dispose();
            ms = null;
        }
        if (systemTray != null) {
            systemTray.shutdown();
            systemTray = null;
        }
    }
}
