package md.cts.moldsign.clientcardmanager.server.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import iaik.security.provider.IAIK;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import md.cts.moldsign.clientcardmanager.server.ApiServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The encryption, decryption and safe deletion jobs through the REST services. */
class FileJobsTest {

    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static final ObjectMapper json = new ObjectMapper();
    private static ApiServer server;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        IAIK.addAsProvider();
        server = new ApiServer();
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** POSTs the job, expects 201, and answers the GET of its Location. */
    static HttpResponse<String> job(String path, Map<String, ?> input) throws Exception {
        HttpResponse<String> created = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:18480/" + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(input))).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(201, created.statusCode(), created.body());
        URI location = URI.create(created.headers().firstValue("Location").orElseThrow());
        return client.send(HttpRequest.newBuilder(location).header("Accept", "application/json").build(),
                HttpResponse.BodyHandlers.ofString());
    }

    static JsonNode ok(HttpResponse<String> response) throws Exception {
        assertEquals(200, response.statusCode(), response.body());
        return json.readTree(response.body());
    }

    static void failsWith(HttpResponse<String> response, String code) {
        assertEquals(400, response.statusCode());
        assertEquals(code, response.headers().firstValue("error-code").orElse(null));
        assertEquals(ErrorHeaders.message(new md.cts.pkcs11.cards.exceptions.OperationFailedException(code)),
                response.headers().firstValue("error").orElse(null));
    }

    private Path plain() throws Exception {
        return Files.write(dir.resolve("plain.txt"), "a secret file\n".repeat(5000).getBytes());
    }

    @Test
    void symmetricRoundTrip() throws Exception {
        Path plain = plain();
        String encrypted = dir.resolve("plain.p7m").toString();
        JsonNode result = ok(job("encrypt/symmetric", Map.of("filePath", plain.toString(), "saveFileTo", encrypted,
                "algorithm", "AES256", "password", "secret")));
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
        assertFalse(Files.exists(decrypted));
    }

    @Test
    void safeDelete() throws Exception {
        Path plain = plain();
        JsonNode result = ok(job("delete", Map.of("file", plain.toString(), "algorithm", "DoD", "nrRetries", 2)));
        assertEquals(true, result.get("deleted").asBoolean());
        assertFalse(Files.exists(plain));
    }

    @Test
    void safeDeleteOfMissingFileFails() throws Exception {
        failsWith(job("delete", Map.of("file", dir.resolve("none.txt").toString(), "algorithm", "zeros",
                "nrRetries", 1)), "exception.file.not_found");
    }
}
