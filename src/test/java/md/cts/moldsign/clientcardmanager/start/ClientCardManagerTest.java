package md.cts.moldsign.clientcardmanager.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.moldsign.clientcardmanager.ui.configuration.popups.ProxyConfigurationPanel;
import md.ghesar.Intern;
import md.gov.stisc.LogPrivacy;
import md.gov.stisc.Single;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class ClientCardManagerTest {

    @Test
    void proxySavedInSettingsIsReadBackAndApplied() {
        PropertiesLoader.init();
        PropertiesLoader.setProperty("PKCS11", "http_proxy_use", "true");
        PropertiesLoader.setProperty("PKCS11", "http_proxy_url", "proxy.test");
        PropertiesLoader.setProperty("PKCS11", "http_proxy_port", "3128");
        PropertiesLoader.init();
        new ProxyConfigurationPanel().onSaveConfiguration();
        assertEquals("proxy.test", System.getProperty("https.proxyHost"));
        assertEquals("3128", System.getProperty("http.proxyPort"));

        PropertiesLoader.setProperty("PKCS11", "http_proxy_use", "false");
        PropertiesLoader.setupHttpProxy();
        assertEquals(null, System.getProperty("http.proxyHost"));
    }

    @Test
    void driversAreSplitOnBarAndEmptyWhenUnset() {
        PropertiesLoader.init();
        PropertiesLoader.setProperty("PKCS11", "driver_lib", "/a/one.so|/b/two.so");
        assertEquals(List.of("/a/one.so", "/b/two.so"), PropertiesLoader.readDrivers());
        PropertiesLoader.setProperty("PKCS11", "driver_lib", "");
        assertTrue(PropertiesLoader.readDrivers().isEmpty());
    }

    @Test
    void secondStartEndsAsDuplicate() throws IOException {
        PropertiesLoader.init();
        PropertiesLoader.setProperty("PKCS11", "use_classic_system_tray", "true");
        // The port may already be held by a server that another test started: busy either way.
        try (ServerSocket busy = bind()) {
            ClientCardManager.main(new String[0]);
        } finally {
            PropertiesLoader.setProperty("PKCS11", "use_classic_system_tray", "false");
        }
        assertFalse(Intern.useClassicSystemTray);
    }

    @Test
    void exitStopsTheCardListenersAndFreesThePorts() throws Exception {
        PropertiesLoader.init();
        PropertiesLoader.setProperty("PKCS11", "use_classic_system_tray", "true");
        PropertiesLoader.setProperty("PKCS11", "driver_lib", "/usr/lib/softhsm/libsofthsm2.so");
        assertEquals(0, new ProcessBuilder("sh", "stubs/update-service/make-keystore.sh", Single.appDir)
                .inheritIO().start().waitFor());
        ClientCardManager.main(new String[0]);
        assertTrue(listening() && open(18480) && open(18443));
        ClientCardManager.stopApplication();
        assertFalse(listening() || open(18480) || open(18443));
        Intern.useClassicSystemTray = false;
    }

    private static boolean listening() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("card-listener"));
    }

    private static boolean open(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException free) {
            return false;
        }
    }

    private static ServerSocket bind() {
        try {
            return new ServerSocket(18480, 1, InetAddress.getByName("127.0.0.1"));
        } catch (IOException alreadyBusy) {
            return null;
        }
    }

    @Test
    void personalNumbersAreMaskedInTheLog() {
        LogPrivacy.install();
        Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        root.addAppender(appender);
        try {
            LoggerFactory.getLogger("test").info("subject serialNumber={}", "2001234567890");
        } finally {
            root.detachAppender(appender);
        }
        assertEquals("subject serialNumber=*************", appender.list.get(0).getFormattedMessage());
    }
}
