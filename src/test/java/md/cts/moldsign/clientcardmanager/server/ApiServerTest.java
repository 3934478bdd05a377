/*
 * Starts the program's REST server against a SoftHSM token and checks its answers over plain HTTP.
 * It covers the certificate lists in JSON and XML, the refusal of unlisted origins, the
 * certificate chain, the encrypted-file checker, an unimplemented signature path and a CORS
 * preflight. One server and one token serve all tests, and start sets them up once. send is the
 * single request helper, and certificates and find pick the token's certificate out of a list by
 * comparing its Base64 DER with card.
 */
package md.cts.moldsign.clientcardmanager.server;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import iaik.security.provider.IAIK;

import java.net.URI;
import java.net.http.*;
import java.nio.file.*;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.JKSTrustedCertificateProvider;
import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.pkcs11.cards.CardReaderManager;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The REST service over HTTP with a SoftHSM card, as the program starts it. */
class ApiServerTest {

    /**
     * An origin that the allowed-site pattern written in start accepts.
     */
    static final String SITE = "http://localhost:3000";
    static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    static final ObjectMapper json = new ObjectMapper();
    static ApiServer server;
    /**
     * Base64 of the token certificate's DER, the value every list entry is matched against.
     */
    static String card;

    @BeforeAll
    static void start() throws Exception {
        Path der = Paths.get("target/softhsm/apicard.der");
        // The token is made only when its certificate file is missing, so a kept target folder
        // reuses it.
        if (!Files.exists(der)) {
            assertEquals(0, new ProcessBuilder("sh", "stubs/softhsm/make-token.sh", "target/softhsm", "apicard",
                    "target/home/.clientcardmanager").inheritIO().start().waitFor());
        }
        card = Base64.getEncoder().encodeToString(Files.readAllBytes(der));
        IAIK.addAsProvider();
        PropertiesLoader.init();
        Files.write(AllowedSites.FILE, List.of("^https?://(localhost|127\\.0\\.0\\.1)(:\\d+)?$"));
        GlobalCertificateProvider.get().registerProvider(new JKSTrustedCertificateProvider(), true);
        CardReaderManager.get().loadDriverLibList(List.of("/usr/lib/softhsm/libsofthsm2.so"));
        CardReaderManager.get().startListeners();
        AllowedSites.initializeAllowedUrl();
        server = new ApiServer();
        server.start();
        // Waits up to 10 s, in 100 ms steps, until the token's certificate shows in the list for
        // SITE.
        for (int i = 0; i < 100 && find(certificates(SITE)) == null; i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        // A null body sends no body at all, as GET and OPTIONS need here.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost.vendor.example:18480/" + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // headers holds name and value pairs in turn; an odd count would run past the end of the
        // array on the last name.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static JsonNode certificates(String origin) throws Exception {
        return json.readTree(send("GET", "certificates", null, "Origin", origin, "Accept", "application/json").body())
                .get("certificates");
    }

    /** The card's certificate model in the list. */
    static JsonNode find(JsonNode list) {
        // Returns the first entry whose certificate equals card, or null when none does.
        for (JsonNode model : list) {
            if (card.equals(model.get("certificate").asText())) {
                return model;
            }
        }
        return null;
    }

    @Test
    void helloAnswers() throws Exception {
        assertEquals("Hello world", send("GET", "hello", null).body());
    }

    @Test
    void allowedSiteGetsValidatedCardCertificatesAsJson() throws Exception {
        HttpResponse<String> response = send("GET", "certificates", null, "Origin", SITE, "Accept", "application/json");
        assertEquals(200, response.statusCode());
        // An allowed origin is echoed back in the CORS header.
        assertEquals(SITE, response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        JsonNode model = find(json.readTree(response.body()).get("certificates"));
        assertNotNull(model);
        assertEquals("PKCS11", model.get("providerId").asText());
        assertEquals(0, model.get("verified").asInt());
        assertEquals("apicard (Test Org)", model.get("certificateName").asText());
    }

    @Test
    void desktopClientGetsCertificatesAsXml() throws Exception {
        // No Origin is sent; the moldSign header identifies the caller, and Accept application/xml
        // makes the body XML.
        HttpResponse<String> response = send("GET", "certificates", null,
                "moldSign", "DesktopSuiteClient", "Accept", "application/xml");
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("<certificate>" + card + "</certificate>"));
    }

    @Test
    void otherSiteIsRefused() throws Exception {
        // An unlisted origin gets 401 with the reason in the error header, both for the full list
        // and for one provider's list.
        HttpResponse<String> response = send("GET", "certificates", null, "Origin", "https://other.example");
        assertEquals(401, response.statusCode());
        assertEquals("Web site not authorized", response.headers().firstValue("error").orElse(null));
        response = send("GET", "certificates/PKCS11", null, "Origin", "https://other.example");
        assertEquals(401, response.statusCode());
        assertEquals("Web site not authorized", response.headers().firstValue("error").orElse(null));
    }

    @Test
    void providerCertificatesChainAndRefresh() throws Exception {
        // With privateOnly=1 the provider path answers a bare array, so find reads the body
        // directly rather than a certificates field.
        JsonNode model = find(json.readTree(send("GET", "certificates/PKCS11?privateOnly=1", null,
                "moldSign", "DesktopSuiteClient", "Accept", "application/json").body()));
        assertNotNull(model);
        JsonNode chain = json.readTree(send("POST", "certificates/chain", model.toString(),
                "Content-Type", "application/json", "Accept", "application/json").body());
        // The chain built from the posted model has two entries: the card certificate first, then
        // the CA from ca.pem.
        assertEquals(2, chain.size());
        assertEquals(card, chain.get(0).get("certificate").asText());
        X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(Files.newInputStream(Paths.get("target/softhsm/ca.pem")));
        assertEquals(Base64.getEncoder().encodeToString(ca.getEncoded()), chain.get(1).get("certificate").asText());
        // Refresh takes an empty body and answers 200 without any Origin or moldSign header.
        assertEquals(200, send("POST", "certificates/refresh", "").statusCode());
    }

    @Test
    void fileCheckerFindsTheCardRecipient() throws Exception {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(Files.newInputStream(Paths.get("target/softhsm/apicard.der")));
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        // Envelopes a short text for the card certificate's key with AES-128-CBC, so the file
        // names the card as its recipient.
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert));
        byte[] enveloped = generator.generate(new CMSProcessableByteArray("secret".getBytes()),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
        Path file = Files.write(Paths.get("target/i5-enveloped.p7m"), enveloped);
        // The body is the file's absolute path as plain text, not the file's contents.
        HttpResponse<String> response = send("POST", "certificates/fileChecker", file.toAbsolutePath().toString(),
                "Origin", SITE, "Content-Type", "text/plain", "Accept", "application/json");
        assertEquals(200, response.statusCode());
        assertEquals(card, json.readTree(response.body()).get("certificate").asText());
        assertEquals(401, send("POST", "certificates/fileChecker", file.toAbsolutePath().toString(),
                "Origin", "https://other.example", "Content-Type", "text/plain").statusCode());
    }

    @Test
    void fileCheckerRejectsFileThatIsNotCms() throws Exception {
        Path file = Files.writeString(Paths.get("target/i5-plain.txt"), "not a CMS file\n");
        // A file that is not CMS is answered with 415.
        assertEquals(415, send("POST", "certificates/fileChecker", file.toAbsolutePath().toString(),
                "moldSign", "DesktopSuiteClient", "Content-Type", "text/plain").statusCode());
    }

    @Test
    void simpleSignatureIsNotImplemented() throws Exception {
        // Posting an empty JSON object to sign gives 501.
        assertEquals(501, send("POST", "sign", "{}", "Content-Type", "application/json").statusCode());
    }

    @Test
    void preflightOfAllowedSite() throws Exception {
        HttpResponse<String> response = send("OPTIONS", "sign/data", null, "Origin", SITE,
                "Access-Control-Request-Method", "POST", "Access-Control-Request-Headers", "content-type,moldsign");
        assertEquals(200, response.statusCode());
        assertEquals(SITE, response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        // The preflight asks for moldsign in lower case while the answer must list moldSign.
        // error-code must be exposed so that page scripts can read that header.
        assertTrue(response.headers().firstValue("Access-Control-Allow-Headers").orElse("").contains("moldSign"));
        assertTrue(response.headers().firstValue("Access-Control-Expose-Headers").orElse("").contains("error-code"));
    }
}
