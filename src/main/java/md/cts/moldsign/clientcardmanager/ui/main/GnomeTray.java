/*
 * Builds the application-wide tray icon through the dorkbox SystemTray library, with items that
 * open the about, diagnostic and configuration dialogs and an Exit item that ends the process.
 * Everything is static and no tray reference is kept in a field, so the Exit handler works on the
 * local captured in its lambda. If the icon resource is missing or the library returns no tray,
 * nothing is shown.
 */
package md.cts.moldsign.clientcardmanager.ui.main;

import dorkbox.systemTray.Menu;
import dorkbox.systemTray.MenuItem;
import dorkbox.systemTray.Separator;
import dorkbox.systemTray.SystemTray;

import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.ResourceBundle;

import md.cts.moldsign.clientcardmanager.start.ClientCardManager;
import md.cts.moldsign.clientcardmanager.ui.configuration.popups.ConfigurationDialogMain;
import md.cts.moldsign.clientcardmanager.ui.popups.AboutPageDialog;
import md.cts.moldsign.clientcardmanager.ui.popups.DiagnosticDialog;
import md.gov.stisc.Single;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GnomeTray {

    private static final Logger logger = LoggerFactory.getLogger(GnomeTray.class);
    private static final ResourceBundle resource = ResourceBundle.getBundle("translations");
    private static final URL tray_inactive = GnomeTray.class.getResource("/tray_inactive32px_XP.png");

    public static void showSystemTray() {
        if (tray_inactive == null) {
            return;
        }
        // Library debug output is switched on, and on a Mac the Swing tray type is forced; both
        // are set before SystemTray.get so they apply to the tray it creates.
        SystemTray.DEBUG = true;
        if (Single.isMac) {
            SystemTray.FORCE_TRAY_TYPE = SystemTray.TrayType.Swing;
        }
        final SystemTray systemTray = SystemTray.get("MoldTray");
        if (systemTray == null) {
            logger.error("Unable to load SystemTray!");
            return;
        }
        systemTray.setImage(tray_inactive);

        Menu mainMenu = systemTray.getMenu();
        // Each click builds a new dialog centred on screen, so repeated clicks open separate
        // windows; labels come from the translations bundle.
        mainMenu.add(new MenuItem(resource.getString("splashscreen.menu_item.help.about"), (ActionEvent e) -> {
            AboutPageDialog aboutPanel = new AboutPageDialog();
            aboutPanel.setLocationRelativeTo(null);
            aboutPanel.setVisible(true);
        }));
        mainMenu.add(new MenuItem(resource.getString("menu.menu_item.diagnostic"), (ActionEvent e) -> {
            DiagnosticDialog dd = new DiagnosticDialog();
            dd.fillInformation();
            dd.setLocationRelativeTo(null);
            dd.setVisible(true);
        }));
        mainMenu.add(new MenuItem(resource.getString("splashscreen.menuitem.options"), (ActionEvent e) -> {
            ConfigurationDialogMain cdm = new ConfigurationDialogMain();
            cdm.initTabs();
            cdm.setLocationRelativeTo(null);
            cdm.setVisible(true);
        }));
        mainMenu.add(new Separator());
        // Exit shuts the tray down, stops the application, waits 200 ms, then exits with status 0;
        // an interrupted sleep is only logged and the exit still happens.
        mainMenu.add(new MenuItem("Exit", (ActionEvent e) -> {
            logger.info("Exit");
            systemTray.shutdown();
            ClientCardManager.stopApplication();
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                logger.error("final sleep", ex);
            }
            System.exit(0);
        }));
    }
}
