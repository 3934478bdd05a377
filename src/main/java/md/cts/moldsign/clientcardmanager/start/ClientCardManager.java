/*
 * Starts the desktop client. It sets up log privacy, the look and feel, proxy settings, properties
 * and the default locale, then probes two local ports and returns early if either one accepts a
 * connection, treating that as another running instance. Otherwise it reads PKCS11 flags into
 * Intern before the tray and CardManager read them. startApplication registers security providers,
 * starts the card reader listeners and the API server, and adds a shutdown hook that stops both.
 * The Updater tasks start last.
 */
package md.cts.moldsign.clientcardmanager.start;

import com.formdev.flatlaf.FlatLightLaf;

import iaik.security.provider.IAIK;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.JKSTrustedCertificateProvider;
import md.cts.cryptography.providers.MSCSPSecurityProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.moldsign.clientcardmanager.server.AllowedSites;
import md.cts.moldsign.clientcardmanager.server.ApiServer;
import md.cts.moldsign.clientcardmanager.ui.main.GnomeTray;
import md.cts.moldsign.clientcardmanager.ui.main.MotoTray;
import md.cts.pkcs11.cards.CardReaderManager;
import md.ghesar.Intern;
import md.gov.stisc.LogPrivacy;
import md.gov.stisc.Single;
import md.gov.stisc.Updater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientCardManager {
    /**
     * Loaded during class initialisation, before main runs, so it uses the default locale in
     * effect before main changes it.
     */
    public static final ResourceBundle exceptionBundle = ResourceBundle.getBundle("error_messages");
    private static final Logger logger = LoggerFactory.getLogger(ClientCardManager.class);

    static {
        // Runs after the two fields above and before main begins.
        Single.init();
    }

    /**
     * Assigned by startApiServer and stopped by stopApplication.
     */
    private static ApiServer server;

    /**
     * Main method. Start point of application.
     *
     * @param args is arguments from user
     */
    public static void main(String[] args) {
        LogPrivacy.install();
        logger.info("main start");
        System.setProperty("dorkbox.updates.Updates.ENABLE", "false");
        FlatLightLaf.setup();
        setupProxy();
        PropertiesLoader.init();
        String locale = PropertiesLoader.getProperties("Locale").getProperty("Locale", "");
        // Set before the tray and dialogs load their bundles, so they follow the configured
        // locale.
        Locale.setDefault(Locale.forLanguageTag(locale));
        PropertiesLoader.setupHttpProxy();
        // is another instance already running?
        if (checkDuplicate()) {
            logger.info("duplicate. main done");
            return;
        }
        // load props
        Properties pkcs11Properties = PropertiesLoader.getProperties("PKCS11");
        // Only the exact string "true" enables it; a missing key or "TRUE" gives false.
        Intern.useClassicSystemTray = "true".equals(pkcs11Properties.getProperty("use_classic_system_tray", "false"));
        // A missing key counts as true, but any value other than the exact "true", such as "yes",
        // gives false.
        Intern.resetOnSlotListRefresh = "true".equals(pkcs11Properties.getProperty("reset_on_slot_list_refresh", "true"));
        // start system tray
        if (Intern.useClassicSystemTray) {
            // Both flags are already set at this point, so CardManager sees the same tray choice
            // as the main tray.
            SwingUtilities.invokeLater(MotoTray::showSystemTray);
        } /* otherwise use gnome system tray */ else {
            SwingUtilities.invokeLater(GnomeTray::showSystemTray);
        }
        // start application
        startApplication();
        // start automatic update
        Updater.startCheckVersion();
        // These Updater tasks start only after the providers, listeners and server are running.
        Updater.startDownloadAllowedUrl();
        Updater.startLoadLocalHostJks();
        logger.info("main done");
    }

    /**
     * Connects to port 18480 and then to 18443, each with a 1000 ms timeout, and returns true only
     * if both attempts throw. Any exception counts as a free port, including a timeout. For
     * example, if 18480 refuses and 18443 accepts, the first catch runs, the second connect
     * succeeds, and the method returns false.
     */
    private static boolean checkPortsAvailable() {
        logger.info("Checking port availability");
        try {
            InetSocketAddress sockAddress = new InetSocketAddress("localhost.vendor.example", 18480);
            // Proxy.NO_PROXY makes a direct connection, because setupProxy has turned on system
            // proxies.
            Socket tempSocket = new Socket(Proxy.NO_PROXY);

            // here throws an exception, if the port is available ("Connection refused")
            tempSocket.connect(sockAddress, 1000);
            logger.info("NotOk. Port 18480 in use");
            tempSocket.close();
            return false;
        } catch (Exception ex) {
            logger.info("Ok. Port 18480 NOT in use");
            try {
                InetSocketAddress sockAddress = new InetSocketAddress("localhost.vendor.example", 18443);
                Socket tempSocket = new Socket(Proxy.NO_PROXY);

                // here throws an exception, if the port is available ("Connection refused")
                tempSocket.connect(sockAddress, 1000);
                logger.info("NotOk. Port 18443 in use");
                tempSocket.close();
                return false;
            } catch (Exception ex1) {
                logger.info("Ok. Port 18443 NOT in use");

                // both ports are free
                return true;
            }
        }
    }

    private static void setupProxy() {
        // Local host names are kept off the proxy so that local connections go direct.
        System.setProperty("http.nonProxyHosts", "127.0.0.1|localhost|localhost.vendor.example");
        System.setProperty("java.net.useSystemProxies", "true");
        // debug
        try {
            // For logging only: shows which proxies the system selector picks; any failure is
            // logged and startup goes on.
            List<Proxy> list = ProxySelector.getDefault().select(new URI("https://service.example/"));
            for (Proxy proxy : list) {
                logger.info("proxy type: {}", proxy.type());
                // A DIRECT proxy has a null address, which is reported as no proxy.
                InetSocketAddress addr = (InetSocketAddress) proxy.address();
                if (addr == null) {
                    logger.info("No Proxy");
                } else {
                    logger.info("proxy hostname: {}", addr.getHostName());
                    logger.info("proxy port: {}", addr.getPort());
                }
            }
        } catch (Exception ex) {
            logger.error("", ex);
        }
    }

    /**
     * check duplicate application entity.
     *
     * @return boolean true if there is second application, otherwise - false
     */
    private static boolean checkDuplicate() {
        logger.info("checkDuplicate");
        // True means at least one of the two ports answered.
        return !checkPortsAvailable();
    }

    /**
     * start application with listening and util objects
     */
    private static void startApplication() {
        // register providers
        // Adding IAIK Security Provider
        logger.info("IAIK.addAsProvider()");
        IAIK.addAsProvider();
        // Register CSP provider if Windows and property set
        if (Single.isWindows && PropertiesLoader.useMscsp()) {
            MSCSPSecurityProvider msCspSecurityProvider = new MSCSPSecurityProvider();
            // register
            SecurityOperationsProviderManager.registerProvider("MSCSP", msCspSecurityProvider);
            // register in global providers
            GlobalCertificateProvider.get().registerProvider(msCspSecurityProvider, false);
        }
        // trusted root certificates
        GlobalCertificateProvider.get().registerProvider(new JKSTrustedCertificateProvider(), true);

        // register listeners
        CardManager cardManager = new CardManager();
        // The observer is registered before the listeners start, so it receives events raised once
        // listening begins.
        CardReaderManager.get().registerCardActionObserver(cardManager);
        // start reading smartcards
        List<String> driverLibs = PropertiesLoader.readDrivers();
        // Drivers must be loaded before startListeners.
        CardReaderManager.get().loadDriverLibList(driverLibs);
        CardReaderManager.get().startListeners();

        // check allowed urls
        AllowedSites.initializeAllowedUrl();

        // server
        startApiServer();

        // close application handler.
        setupOnExitHandler();
    }

    private static void startApiServer() {
        try {
            server = new ApiServer();
            server.start();
        } catch (IOException ex) {
            // The failure is only logged; the tray and card listeners keep running.
            logger.error("", ex);
        }
    }

    /**
     * stop application
     */
    public static void stopApplication() {
        // Runs on the shutdown hook thread at JVM exit, and can also be called directly because it
        // is public.
        CardReaderManager.get().stopListening();
        server.stop();
    }

    /**
     * Add handler before exiting
     */
    private static void setupOnExitHandler() {
        // The hook runs on normal exit or termination, but not when the JVM is killed outright.
        Runtime.getRuntime().addShutdownHook(new Thread(ClientCardManager::stopApplication));
    }
}
