/*
 * Application-wide tray icon on the standard java.awt.SystemTray, whose popup opens the about,
 * diagnostic and configuration dialogs and offers an Exit that ends the process. The tray and icon
 * are held in static fields set by showSystemTray and read later by the Exit handler.
 */
package md.cts.moldsign.clientcardmanager.ui.main;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import md.cts.moldsign.clientcardmanager.start.ClientCardManager;
import md.cts.moldsign.clientcardmanager.ui.configuration.popups.ConfigurationDialogMain;
import md.cts.moldsign.clientcardmanager.ui.popups.AboutPageDialog;
import md.cts.moldsign.clientcardmanager.ui.popups.DiagnosticDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MotoTray {

    private static final Logger logger = LoggerFactory.getLogger(MotoTray.class);
    private static final ResourceBundle resource = ResourceBundle.getBundle("translations");
    private static final URL tray_inactive = MotoTray.class.getResource("/tray_inactive32px_XP.png");
    /**
     * Assigned in showSystemTray after build has wired the listeners; the Exit listener reads them
     * only when clicked, by which time both are set.
     */
    private static SystemTray tray = null;
    private static TrayIcon trayIcon = null;

    public static void showSystemTray() {
        if (tray_inactive == null) {
            return;
        }
        if (!SystemTray.isSupported()) {
            logger.error("SystemTray is not supported");
            return;
        }
        // Nothing is shown when the icon resource is missing or the platform has no tray;
        // setImageAutoSize then scales the image to the tray's icon size.
        final Image img = new ImageIcon(tray_inactive).getImage();

        trayIcon = new TrayIcon(img);
        trayIcon.setImageAutoSize(true);
        trayIcon.setPopupMenu(build());
        tray = SystemTray.getSystemTray();
        // An AWTException from adding the icon is only logged, so the method returns normally with
        // no icon on the tray.
        try {
            tray.add(trayIcon);
        } catch (AWTException e) {
            logger.error("Unable to load SystemTray!");
        }
    }

    private static PopupMenu build() {
        final PopupMenu popup = new PopupMenu();
        final MenuItem aboutItem = new MenuItem(resource.getString("splashscreen.menu_item.help.about"));
        final MenuItem diagnosticItem = new MenuItem(resource.getString("menu.menu_item.diagnostic"));
        final MenuItem configurationItem = new MenuItem(resource.getString("splashscreen.menuitem.options"));
        final MenuItem exitItem = new MenuItem("Exit");
        // Items appear in the order added: about, diagnostic, options, Exit; unlike the GnomeTray
        // menu there is no separator before Exit.
        popup.add(aboutItem);
        popup.add(diagnosticItem);
        popup.add(configurationItem);
        popup.add(exitItem);
        // Every click creates a fresh dialog centred on screen; the diagnostic one is filled by
        // fillInformation and the configuration one gets its tabs from initTabs before being
        // shown.
        aboutItem.addActionListener(ae -> {
            AboutPageDialog aboutPanel = new AboutPageDialog();
            aboutPanel.setLocationRelativeTo(null);
            aboutPanel.setVisible(true);
        });
        diagnosticItem.addActionListener(ae -> {
            DiagnosticDialog dd = new DiagnosticDialog();
            dd.fillInformation();
            dd.setLocationRelativeTo(null);
            dd.setVisible(true);
        });
        configurationItem.addActionListener(ae -> {
            ConfigurationDialogMain cdm = new ConfigurationDialogMain();
            cdm.initTabs();
            cdm.setLocationRelativeTo(null);
            cdm.setVisible(true);
        });
        // Exit removes the icon, stops the application, pauses 200 ms and exits with status 0 even
        // if the pause is interrupted.
        exitItem.addActionListener(ae -> {
            logger.info("Exit");
            tray.remove(trayIcon);
            ClientCardManager.stopApplication();
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                logger.error("final sleep", ex);
            }
            System.exit(0);
        });

        return popup;
    }
}
