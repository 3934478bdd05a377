/*
 * Per-slot tray icon built on the standard java.awt.SystemTray, with a popup holding one Open Card
 * item. Each card window it opens is kept in a list so closeTray can dispose them all and take the
 * icon back off the tray.
 */
package md.cts.moldsign.clientcardmanager.ui.main;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MotoCardTray {

    private static final Logger logger = LoggerFactory.getLogger(MotoCardTray.class);
    private static final URL tray_active = MotoCardTray.class.getResource("/tray_active32px_XP.png");
    private SystemTray tray = null;
    private TrayIcon trayIcon = null;
    private final List<MainScreen> screens = new ArrayList<>();

    public void showTray(Long slotGlobalId) {
        if (tray_active == null) {
            return;
        }
        // If the platform has no system tray, tray stays null and closeTray then only disposes
        // windows.
        if (!SystemTray.isSupported()) {
            logger.error("SystemTray is not supported");
            return;
        }
        final Image img = new ImageIcon(tray_active).getImage();

        trayIcon = new TrayIcon(img);
        // Auto-sizing scales the image to whatever icon size the tray uses.
        trayIcon.setImageAutoSize(true);
        trayIcon.setPopupMenu(build(slotGlobalId));
        tray = SystemTray.getSystemTray();
        // A failed add is logged, not rethrown; closeTray still calls remove, which AWT ignores
        // for an icon that was never added.
        try {
            tray.add(trayIcon);
        } catch (AWTException e) {
            logger.error("Unable to load SystemTray!");
        }
    }

    private PopupMenu build(Long slotGlobalId) {
        final PopupMenu popup = new PopupMenu();
        final MenuItem openCardItem = new MenuItem("Open Card");
        popup.add(openCardItem);
        openCardItem.addActionListener(ae -> {
            // Every window opened here is disposed by closeTray.
            screens.add(new MainScreen(slotGlobalId));
        });
        return popup;
    }

    public void closeTray() {
        screens.forEach(MainScreen::dispose);
        screens.clear();
        if (tray != null) {
            tray.remove(trayIcon);
        }
    }
}
