/*
 * Shows a per-slot tray icon through the dorkbox SystemTray library with one Open Card item, and
 * keeps every card window it opens so closeTray can dispose them and shut the tray down. While a
 * tray is held, showTray returns at once, so a new tray needs a closeTray first.
 */
package md.cts.moldsign.clientcardmanager.ui.main;

import dorkbox.systemTray.Menu;
import dorkbox.systemTray.MenuItem;
import dorkbox.systemTray.SystemTray;

import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GnomeCardTray {

    private static final Logger logger = LoggerFactory.getLogger(GnomeCardTray.class);
    private static final URL tray_active = GnomeCardTray.class.getResource("/tray_active32px_XP.png");
    private SystemTray systemTray = null;
    private final List<MainScreen> screens = new ArrayList<>();

    public void showTray(Long slotGlobalId) {
        if (tray_active == null) {
            return;
        }
        if (systemTray != null) {
            return;
        }
        // The slot id keeps each tray's name distinct, e.g. slot 7 gives MoldTrayCard-7; a null
        // tray from the library is logged and leaves the field null, so a later showTray can try
        // again.
        String uniqueName = "MoldTrayCard-" + slotGlobalId;
        systemTray = SystemTray.get(uniqueName);
        if (systemTray == null) {
            logger.error("Unable to load SystemTray!");
            return;
        }
        systemTray.setImage(tray_active);

        Menu mainMenu = systemTray.getMenu();
        mainMenu.add(new MenuItem("Open Card", (ActionEvent e) -> {
            // Every window opened here is disposed by closeTray.
            screens.add(new MainScreen(slotGlobalId));
        }));
    }

    public void closeTray() {
        screens.forEach(MainScreen::dispose);
        screens.clear();
        if (systemTray != null) {
            systemTray.shutdown();
            systemTray = null;
        }
    }
}
