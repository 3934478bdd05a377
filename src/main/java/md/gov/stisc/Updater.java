/*
 * Runs three independent background jobs against an update service: a version check that may show
 * a dialog, a download of the allowed-site list, and a download of the localhost key store with
 * its password. start puts each job on its own daemon thread. fetch reads each file relative to
 * the configured base address, and any failure is only logged as a warning. Downloaded files are
 * written through save so that each is replaced in one step.
 */
package md.gov.stisc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.moldsign.clientcardmanager.server.AllowedSites;
import md.cts.moldsign.clientcardmanager.server.ApiServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background jobs against the update service, whose base address is the setting update_service_url.
 */
public final class Updater {

    private static final Logger logger = LoggerFactory.getLogger(Updater.class);
    /** The program's version. */
    static final String VERSION = "2.4.14";
    /**
     * Base address used when update_service_url is missing from the PKCS11 properties.
     */
    private static final String DEFAULT_URL = "http://127.0.0.1:8480/";

    private Updater() {
    }

    /** Tells the user when the service names a newer version than this program's. */
    public static void startCheckVersion() {
        start("version", () -> {
            String latest = firstLine(fetch("version.txt"));
            if (isNewer(latest, VERSION)) {
                logger.info("Version {} is available", latest);
                ResourceBundle bundle = ResourceBundle.getBundle("translations");
                // The dialog is built on the Swing event thread, not on the job's thread.
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
                        MessageFormat.format(bundle.getString("updater.new_version"), latest, VERSION),
                        bundle.getString("updater.title"), JOptionPane.INFORMATION_MESSAGE));
            }
        });
    }

    /** Saves the service's allowed-site list and reloads AllowedSites. */
    public static void startDownloadAllowedUrl() {
        start("allowed sites", () -> {
            save(AllowedSites.FILE, fetch("allowed_sites.txt"));
            AllowedSites.initializeAllowedUrl();
        });
    }

    /** Saves the service's localhost key store and its password; a new one restarts the HTTPS listener. */
    public static void startLoadLocalHostJks() {
        start("localhost key store", () -> {
            byte[] store = fetch("localhost.jks");
            byte[] password = firstLine(fetch("localhost.pass")).getBytes(StandardCharsets.UTF_8);
            try {
                // The store is opened with its password before anything is written, so a pair that
                // does not open together is rejected and the saved files stay as they were.
                KeyStore.getInstance("PKCS12").load(new ByteArrayInputStream(store),
                        new String(password, StandardCharsets.UTF_8).toCharArray());
            } catch (GeneralSecurityException ex) {
                throw new IOException("not a key store for its password", ex);
            }
            // When both saved files already hold these exact bytes, nothing is written and the
            // HTTPS listener is not restarted.
            if (sameAsSaved(ApiServer.KEY_STORE, store) && sameAsSaved(ApiServer.KEY_STORE_PASSWORD, password)) {
                return;
            }
            save(ApiServer.KEY_STORE_PASSWORD, password);
            save(ApiServer.KEY_STORE, store);
            ApiServer.restartHttps();
        });
    }

    private interface Job {
        void run() throws IOException, InterruptedException;
    }

    private static void start(String name, Job job) {
        // A daemon thread named after the job, so it does not keep the program alive. Any
        // exception, including a NumberFormatException from a bad version text, ends only this job
        // with a warning.
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (Exception ex) {
                logger.warn("Update service, {}: {}", name, ex.toString());
            }
        }, "Updater " + name);
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] fetch(String file) throws IOException, InterruptedException {
        URI uri = URI.create(PropertiesLoader.getProperties("PKCS11").getProperty("update_service_url", DEFAULT_URL))
                .resolve(file);
        HttpClient client = HttpClient.newBuilder().proxy(ProxySelector.getDefault())
                .connectTimeout(Duration.ofSeconds(15)).followRedirects(HttpClient.Redirect.NORMAL).build();
        HttpResponse<byte[]> response = client.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(60)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // Any status other than 200, once redirects have been followed, fails the job.
        if (response.statusCode() != 200) {
            throw new IOException(uri + ": HTTP " + response.statusCode());
        }
        return response.body();
    }

    /** The first line that is not blank nor a # comment. */
    private static String firstLine(byte[] text) throws IOException {
        return new String(text, StandardCharsets.UTF_8).lines().map(String::trim)
                .filter(line -> !line.isEmpty() && !line.startsWith("#")).findFirst()
                .orElseThrow(() -> new IOException("empty answer"));
    }

    /** Whether the dotted version a is above b, part by part as numbers. */
    static boolean isNewer(String a, String b) {
        int[] x = Arrays.stream(a.split("\\.")).mapToInt(Integer::parseInt).toArray();
        int[] y = Arrays.stream(b.split("\\.")).mapToInt(Integer::parseInt).toArray();
        return Arrays.compare(x, y) > 0;
    }

    private static boolean sameAsSaved(Path file, byte[] content) throws IOException {
        return Files.exists(file) && Arrays.equals(Files.readAllBytes(file), content);
    }

    private static void save(Path file, byte[] content) throws IOException {
        Files.createDirectories(file.getParent());
        // The temporary file is made in the target folder so the atomic move stays on one file
        // system; readers see either the old file or the whole new one.
        Path temp = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
        Files.write(temp, content);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
