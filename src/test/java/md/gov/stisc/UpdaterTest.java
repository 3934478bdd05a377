/*
 * Runs each Updater background job against a local update service and checks its effect through
 * the running ApiServer. Before any test, the files from stubs/update-service/www and a key store
 * built by make-keystore.sh are put in WWW, and python3 http.server serves that directory. The
 * updater's service URL is then pointed at it. Old key store and allowed-sites files are deleted
 * before the server starts, so each test can first see the state before its job ran. Every test
 * starts one job and polls with await until the effect shows.
 */
package md.gov.stisc;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.moldsign.clientcardmanager.server.AllowedSites;
import md.cts.moldsign.clientcardmanager.server.ApiServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The updater's jobs against the stand-in update service, with the REST service running. */
class UpdaterTest {

    /**
     * Served directory: filled from the stubs and by make-keystore.sh, and read again for
     * localhost.crt by the key store test.
     */
    static final Path WWW = Paths.get("target/update-www");
    static Process service;
    static ApiServer server;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(WWW);
        for (String file : new String[]{"version.txt", "allowed_sites.txt"}) {
            // REPLACE_EXISTING lets a rerun overwrite the copies left by an earlier build.
            Files.copy(Paths.get("stubs/update-service/www", file), WWW.resolve(file),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        // The script gets WWW as its argument and must exit with 0. inheritIO sends its output to
        // the test log.
        assertEquals(0, new ProcessBuilder("sh", "stubs/update-service/make-keystore.sh", WWW.toString())
                .inheritIO().start().waitFor());
        // Port 8480 must match the update_service_url set below.
        service = new ProcessBuilder("python3", "-m", "http.server", "--bind", "127.0.0.1", "8480",
                "--directory", WWW.toString()).start();
        // start() returns before http.server listens, so setup waits until the port accepts a TCP
        // connection.
        await(() -> {
            try (Socket socket = new Socket("127.0.0.1", 8480)) {
                return true;
            } catch (IOException ex) {
                return false;
            }
        });
        // init runs before setProperty, so the URL override lands in loaded properties.
        PropertiesLoader.init();
        PropertiesLoader.setProperty("PKCS11", "update_service_url", "http://127.0.0.1:8480/");
        // With no key store and no allowed-sites file, the server starts with no HTTPS and no
        // extra origins.
        Files.deleteIfExists(ApiServer.KEY_STORE);
        Files.deleteIfExists(AllowedSites.FILE);
        AllowedSites.initializeAllowedUrl();
        server = new ApiServer();
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
        service.destroy();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 150 times at 100 ms, about 15 s, then asserts one last call. An exception
        // thrown by the condition ends the wait and fails the test.
        for (int i = 0; i < 150 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    /** The showing message dialog that names version 2.4.15. */
    static JDialog versionDialog() {
        // Returns null when no showing dialog matches, which await reads as not ready yet.
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window instanceof JDialog dialog
                    && dialog.getContentPane().getComponent(0) instanceof JOptionPane pane
                    && String.valueOf(pane.getMessage()).contains("2.4.15")) {
                return dialog;
            }
        }
        return null;
    }

    static HttpResponse<String> hello(HttpClient client, String url, String origin) throws Exception {
        // GET to url + "/hello" with the given Origin header. The body is read as a String.
        return client.send(HttpRequest.newBuilder(URI.create(url + "/hello")).header("Origin", origin).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void versionCheckTellsOfNewerVersion() throws Exception {
        Updater.startCheckVersion();
        // The dialog may appear only later, so the test polls. Disposing it keeps it from matching
        // in a later test.
        await(() -> versionDialog() != null);
        versionDialog().dispose();
    }

    @Test
    void allowedSitesDownloadAdmitsTheTestSite() throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        String site = "https://sign-test.example";
        String url = "http://localhost.vendor.example:18480";
        // Before the download, the server sends no Access-Control-Allow-Origin header for this
        // site. Afterwards it echoes the site.
        assertTrue(hello(client, url, site).headers().firstValue("Access-Control-Allow-Origin").isEmpty());
        Updater.startDownloadAllowedUrl();
        await(() -> site.equals(hello(client, url, site).headers().firstValue("Access-Control-Allow-Origin")
                .orElse(null)));
    }

    @Test
    void keyStoreDownloadStartsHttps() throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) makes an empty store. Trusting only localhost.crt means the client
        // accepts just the certificate the script generated.
        trust.load(null, null);
        trust.setCertificateEntry("localhost", CertificateFactory.getInstance("X.509")
                .generateCertificate(Files.newInputStream(WWW.resolve("localhost.crt"))));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);
        HttpClient client = HttpClient.newBuilder().sslContext(context).build();
        String url = "https://localhost.vendor.example:18443";
        // Before the key store is downloaded, the HTTPS request fails with an IOException.
        assertThrows(IOException.class, () -> hello(client, url, "http://localhost:3000"));
        Updater.startLoadLocalHostJks();
        await(() -> {
            try {
                return "Hello world".equals(hello(client, url, "http://localhost:3000").body());
            } catch (IOException ex) {
                return false;
            }
        });
    }
}
