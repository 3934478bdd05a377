/*
 * Drives the file jobs of the REST server over HTTP with a fresh SoftHSM token: symmetric and
 * card-based encryption and decryption, and safe deletion. Each job is POSTed as JSON and must
 * answer 201 with a Location, which job then GETs; ok and failsWith check that answer. Every
 * request carries the moldSign header and no Origin. Card-based decryption needs a PIN, which
 * typePin types into the dialog from a second thread.
 */
package md.cts.moldsign.clientcardmanager.server.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import iaik.security.provider.IAIK;

import java.awt.Component;
import java.awt.Window;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.moldsign.clientcardmanager.server.ApiServer;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The encryption, decryption and safe deletion jobs through the REST services. */
class FileJobsTest {

    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static final ObjectMapper json = new ObjectMapper();
    private static final String BASE = "http://localhost.vendor.example:18480/";
    private static ApiServer server;

    /**
     * JUnit gives each test its own empty folder, so file names can repeat between tests.
     */
    @TempDir
    Path dir;

    /**
     * The token's certificate model as the provider list returns it. It is sent whole as the
     * certificate field of card-based jobs.
     */
    private static JsonNode card;

    @BeforeAll
    static void start() throws Exception {
        String label = "filejobs" + ProcessHandle.current().pid(); // unique when target/ is kept between runs
        assertEquals(0, new ProcessBuilder("sh", "stubs/softhsm/make-token.sh", "target/softhsm", label,
                "target/home/.clientcardmanager").inheritIO().start().waitFor());
        String der = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("target/softhsm/" + label + ".der")));
        IAIK.addAsProvider();
        PropertiesLoader.init();
        CardReaderManager.get().loadDriverLibList(List.of("/usr/lib/softhsm/libsofthsm2.so"));
        CardReaderManager.get().startListeners();
        server = new ApiServer();
        server.start();
        // Polls up to 100 times at 100 ms. The conditional keeps an earlier match when a later
        // entry differs, and the loop ends once the token's model is found.
        for (int i = 0; i < 100 && card == null; i++) {
            Thread.sleep(100);
            for (JsonNode model : json.readTree(get("certificates/PKCS11?privateOnly=1").body())) {
                card = der.equals(model.get("certificate").asText()) ? model : card;
            }
        }
        assertNotNull(card);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Every POST carries moldSign DesktopSuiteClient and asks for JSON.
     */
    static HttpResponse<String> post(String path, String type, String body) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(BASE + path)).header("Content-Type", type)
                .header("moldSign", "DesktopSuiteClient").header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> get(String path) throws Exception {
        // resolve accepts both the relative paths given here and an absolute Location URI.
        return client.send(HttpRequest.newBuilder(URI.create(BASE).resolve(path)).header("Accept", "application/json")
                .header("moldSign", "DesktopSuiteClient").build(), HttpResponse.BodyHandlers.ofString());
    }

    /** POSTs the job, expects 201, and answers the GET of its Location. */
    static HttpResponse<String> job(String path, Map<String, ?> input) throws Exception {
        HttpResponse<String> created = post(path, "application/json", json.writeValueAsString(input));
        assertEquals(201, created.statusCode(), created.body());
        // The GET answer is returned unchecked, so callers test for 200, 400 or 401 themselves.
        return get(created.headers().firstValue("Location").orElseThrow());
    }

    static JsonNode ok(HttpResponse<String> response) throws Exception {
        assertEquals(200, response.statusCode(), response.body());
        return json.readTree(response.body());
    }

    static void failsWith(HttpResponse<String> response, String code) {
        assertEquals(400, response.statusCode());
        assertEquals(code, response.headers().firstValue("error-code").orElse(null));
        // The error header must equal what ErrorHeaders.message gives for an exception with the
        // same code.
        assertEquals(ErrorHeaders.message(new OperationFailedException(code)),
                response.headers().firstValue("error").orElse(null));
    }

    private Path plain() throws Exception {
        // A 14-byte line repeated 5000 times, 70,000 bytes in all.
        return Files.write(dir.resolve("plain.txt"), "a secret file\n".repeat(5000).getBytes());
    }

    @Test
    void symmetricRoundTrip() throws Exception {
        Path plain = plain();
        String encrypted = dir.resolve("plain.p7m").toString();
        JsonNode result = ok(job("encrypt/symmetric", Map.of("filePath", plain.toString(), "saveFileTo", encrypted,
                "algorithm", "AES256", "password", "secret")));
        // The answer's filePath is the saveFileTo that was given.
        assertEquals(encrypted, result.get("filePath").asText());
        Path decrypted = dir.resolve("back.txt");
        ok(job("decrypt/symmetric", Map.of("filePath", encrypted, "saveFileTo", decrypted.toString(),
                "password", "secret")));
        assertArrayEquals(Files.readAllBytes(plain), Files.readAllBytes(decrypted));
    }

    @Test
    void wrongPasswordFails() throws Exception {
        String encrypted = dir.resolve("plain.p7m").toString();
        ok(job("encrypt/symmetric", Map.of("filePath", plain().toString(), "saveFileTo", encrypted,
                "algorithm", "AES128", "password", "secret")));
        Path decrypted = dir.resolve("back.txt");
        failsWith(job("decrypt/symmetric", Map.of("filePath", encrypted, "saveFileTo", decrypted.toString(),
                "password", "wrong")), "exception.decryption.wrong_password");
        // A wrong password must leave no output file behind.
        assertFalse(Files.exists(decrypted));
    }

    @Test
    void safeDelete() throws Exception {
        Path plain = plain();
        // DoD overwriting with nrRetries 2; the answer must report deleted, and the file must be
        // gone.
        JsonNode result = ok(job("delete", Map.of("file", plain.toString(), "algorithm", "DoD", "nrRetries", 2)));
        assertTrue(result.get("deleted").asBoolean());
        assertFalse(Files.exists(plain));
    }

    @Test
    void safeDeleteOfMissingFileFails() throws Exception {
        // A missing file fails with a 400 carrying exception.file.not_found.
        failsWith(job("delete", Map.of("file", dir.resolve("none.txt").toString(), "algorithm", "zeros",
                "nrRetries", 1)), "exception.file.not_found");
    }

    private String encryptToCard(Path plain) throws Exception {
        String encrypted = dir.resolve("card.p7m").toString();
        // The whole card model goes as certificate, and the answer names the encrypted file.
        assertEquals(encrypted, ok(job("encrypt/asymmetric", Map.of("filePath", plain.toString(),
                "saveFileTo", encrypted, "certificate", card))).get("filePath").asText());
        return encrypted;
    }

    @Test
    void asymmetricRoundTripWithTypedPin() throws Exception {
        Path plain = plain();
        String encrypted = encryptToCard(plain);
        // The checker must name the card as recipient before decryption is attempted.
        HttpResponse<String> checked = post("certificates/fileChecker", "text/plain", encrypted);
        assertEquals(card.get("certificate"), ok(checked).get("certificate"));
        Path decrypted = dir.resolve("back.txt");
        // Started before the job so it can answer the PIN dialog while this thread waits in job.
        // join makes sure it has finished before the files are compared.
        Thread typist = new Thread(FileJobsTest::typePin);
        typist.start();
        ok(job("decrypt/asymmetric", Map.of("filePath", encrypted, "saveFileTo", decrypted.toString(),
                "certificate", card)));
        typist.join();
        assertArrayEquals(Files.readAllBytes(plain), Files.readAllBytes(decrypted));
    }

    /** Types the PIN into PinDlg once it shows, and presses OK. */
    private static void typePin() {
        // Searches for up to 20 s, in 200 rounds of 100 ms, and acts on the first matching dialog
        // only.
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                // Only direct children of the content pane are checked; a window that is not a
                // showing dialog gives an empty list.
                List<Component> all = window instanceof JDialog dialog && dialog.isShowing()
                        ? List.of(dialog.getContentPane().getComponents()) : List.of();
                // only PinDlg: another test's notice may be showing too
                if (all.stream().anyMatch(JPasswordField.class::isInstance)) {
                    // The components are changed on the event thread: the field gets 1234, and the
                    // first button found is clicked.
                    SwingUtilities.invokeLater(() -> {
                        all.stream().filter(JPasswordField.class::isInstance)
                                .forEach(field -> ((JPasswordField) field).setText("1234"));
                        all.stream().filter(JButton.class::isInstance).findFirst()
                                .ifPresent(button -> ((JButton) button).doClick());
                    });
                    return;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                // An interrupt ends the search without typing anything.
                return;
            }
        }
    }

    @Test
    void wrongPinAnswers401() throws Exception {
        // The pin goes in the job input; 9999 makes the job's GET answer 401.
        HttpResponse<String> response = job("decrypt/asymmetric", Map.of("filePath", encryptToCard(plain()),
                "saveFileTo", dir.resolve("back.txt").toString(), "certificate", card, "pin", "9999"));
        assertEquals(401, response.statusCode());
    }
}
