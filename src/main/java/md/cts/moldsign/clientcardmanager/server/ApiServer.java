package md.cts.moldsign.clientcardmanager.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.ext.ContextResolver;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import md.cts.moldsign.clientcardmanager.server.services.Certificates;
import md.cts.moldsign.clientcardmanager.server.services.Decrypt;
import md.cts.moldsign.clientcardmanager.server.services.Encrypt;
import md.cts.moldsign.clientcardmanager.server.services.HelloWorld;
import md.cts.moldsign.clientcardmanager.server.services.SafeDelete;
import md.cts.moldsign.clientcardmanager.server.services.Signature;
import md.gov.stisc.Single;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The local REST service: HTTP on 18480 and HTTPS on 18443 on the loopback.
 */
public final class ApiServer {

    private static final Logger logger = LoggerFactory.getLogger(ApiServer.class);
    /** The localhost key store and its password, saved by Updater in the app folder. */
    public static final Path KEY_STORE = Paths.get(Single.appDir, "localhost.jks");
    public static final Path KEY_STORE_PASSWORD = Paths.get(Single.appDir, "localhost.pass");
    /**
     * Set by start and cleared by stop; volatile so that restartHttps on another thread sees the
     * current server.
     */
    private static volatile ApiServer running;

    private HttpServer http;
    private HttpServer https;

    public void start() throws IOException {
        // The last argument false creates the server without starting it, so it is started
        // explicitly next.
        http = GrizzlyHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:18480/"), config(), false);
        http.start();
        // running is set before HTTPS is tried, so if loading the key store throws out of start,
        // restartHttps can still retry later with this instance.
        running = this;
        startHttps();
    }

    /**
     * synchronized like startHttps, so a stop cannot run in the middle of a rebuild of the HTTPS
     * listener.
     */
    public synchronized void stop() {
        running = null;
        if (http != null) {
            http.shutdownNow();
        }
        if (https != null) {
            https.shutdownNow();
        }
    }

    /** (Re)starts the HTTPS listener of the running server with the saved key store. */
    public static void restartHttps() {
        ApiServer server = running;
        if (server != null) {
            try {
                server.startHttps();
            } catch (IOException ex) {
                logger.error("HTTPS listener", ex);
            }
        }
    }

    /**
     * Any existing HTTPS listener is shut down first, so a failed load below leaves HTTPS off
     * rather than serving with the old key.
     */
    private synchronized void startHttps() throws IOException {
        if (https != null) {
            https.shutdownNow();
            https = null;
        }
        if (!Files.exists(KEY_STORE)) {
            logger.info("No localhost key store: HTTPS off");
            return;
        }
        SSLContext context;
        try (InputStream in = Files.newInputStream(KEY_STORE)) {
            // The password file is trimmed, so a trailing newline is not part of the password;
            // with no file an empty password is used.
            char[] password = Files.exists(KEY_STORE_PASSWORD)
                    ? Files.readString(KEY_STORE_PASSWORD, StandardCharsets.UTF_8).trim().toCharArray()
                    : new char[0];
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The same password unlocks both the store and its private key.
            keys.init(store, password);
            context = SSLContext.getInstance("TLS");
            // Null trust managers and random source select the JSSE defaults.
            context.init(keys.getKeyManagers(), null, null);
        } catch (GeneralSecurityException ex) {
            // Security failures are wrapped as IOException, so callers handle a single failure
            // type.
            throw new IOException("localhost key store", ex);
        }
        // The configurator sets server mode with no client certificate required or requested; the
        // final false again defers the start to the next line.
        https = GrizzlyHttpServerFactory.createHttpServer(URI.create("https://127.0.0.1:18443/"), config(), true,
                new SSLEngineConfigurator(context, false, false, false), false);
        https.start();
    }

    /**
     * Builds a new ResourceConfig for each call, so each listener gets its own, with the same
     * resources, CORS filter and JSON mapper.
     */
    private static ResourceConfig config() {
        return new ResourceConfig(HelloWorld.class, Certificates.class, Encrypt.class, Decrypt.class,
                SafeDelete.class, Signature.class, CorsFilter.class)
                .register(FieldMapper.class);
    }

    /** JSON by field only: getters are ignored, unknown properties skipped. */
    public static final class FieldMapper implements ContextResolver<ObjectMapper> {

        /**
         * Fields of any visibility are read and written while getters, setters and other accessors
         * are ignored, and this one mapper serves every type.
         */
        private final ObjectMapper mapper = new ObjectMapper()
                .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
                .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        @Override
        public ObjectMapper getContext(Class<?> type) {
            return mapper;
        }
    }
}
