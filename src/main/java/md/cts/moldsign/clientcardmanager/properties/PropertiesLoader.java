/*
 * Keeps one Properties object per settings name in a static map, loaded by init from a file in the
 * app folder layered over defaults read from the classpath. When the file is missing, init first
 * writes the shipped defaults to it. Readers use getProperties, and setProperty changes the object
 * in memory and rewrites its whole file. The driver, MSCSP and proxy helpers all read the "PKCS11"
 * set, so they see saved values only after init has run.
 */
package md.cts.moldsign.clientcardmanager.properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import md.gov.stisc.Single;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The settings files "PKCS11" and "Locale" in the app folder, first filled from the defaults that
 * ship as resources. A change is saved at once.
 */
public final class PropertiesLoader {

    private static final Logger logger = LoggerFactory.getLogger(PropertiesLoader.class);
    private static final String[] NAMES = {"PKCS11", "Locale"};
    /**
     * A name that was never loaded gets an empty Properties on first request, which then stays in
     * the map.
     */
    private static final Map<String, Properties> properties = new ConcurrentHashMap<>();

    private PropertiesLoader() {
    }

    public static void init() {
        for (String name : NAMES) {
            // The shipped defaults stand behind the saved file, so keys added since it was saved are read too.
            Properties defaults = new Properties();
            Properties props = new Properties(defaults);
            Path file = file(name);
            // The resource path is absolute from the classpath root, for example
            // "/PKCS11.properties".
            try (InputStream shipped = PropertiesLoader.class.getResourceAsStream("/" + name + ".properties")) {
                defaults.load(shipped);
                if (!Files.exists(file)) {
                    // Creates the app folder before the first write if it does not exist yet.
                    Files.createDirectories(file.getParent());
                    try (OutputStream out = Files.newOutputStream(file)) {
                        // Only the shipped keys exist at this point, so a new file is a copy of
                        // the defaults.
                        defaults.store(out, null);
                    }
                }
                try (InputStream in = Files.newInputStream(file)) {
                    // Keys in the file override the defaults; keys absent from it fall through to
                    // the defaults on getProperty.
                    props.load(in);
                }
            } catch (IOException ex) {
                // After a failure the partly loaded object is still stored, so later reads get
                // what was loaded before the error.
                logger.error("settings {}", name, ex);
            }
            // init replaces any object handed out earlier, so a reference taken before init does
            // not see the loaded values.
            properties.put(name, props);
        }
    }

    private static Path file(String name) {
        return Paths.get(Single.appDir, name + ".properties");
    }

    public static Properties getProperties(String name) {
        return properties.computeIfAbsent(name, n -> new Properties());
    }

    /**
     * synchronized keeps two saves from writing the same file at the same time.
     */
    public static synchronized void setProperty(String name, String key, String value) {
        Properties props = getProperties(name);
        props.setProperty(key, value);
        // store writes only the object's own entries, not the defaults behind it, so the file
        // holds the keys read from it plus those set since.
        try (OutputStream out = Files.newOutputStream(file(name))) {
            props.store(out, null);
        } catch (IOException ex) {
            logger.error("save settings {}", name, ex);
        }
    }

    /** The driver libraries of driver_lib, joined by "|"; an empty list when unset. */
    public static List<String> readDrivers() {
        List<String> drivers = new ArrayList<>();
        // Example: "a.dll | |b.dll" splits into "a.dll ", " " and "b.dll"; the blank part is
        // dropped and the rest trimmed to a.dll and b.dll.
        for (String driver : getProperties("PKCS11").getProperty("driver_lib", "").split("\\|")) {
            if (!driver.isBlank()) {
                drivers.add(driver.trim());
            }
        }
        return drivers;
    }

    public static boolean useMscsp() {
        // Only the exact lowercase "true" switches it on; a missing key means off.
        return "true".equals(getProperties("PKCS11").getProperty("use_mscsp"));
    }

    public static void setUseMscsp(boolean use) {
        setProperty("PKCS11", "use_mscsp", String.valueOf(use));
    }

    /** Puts the saved proxy into the JVM's proxy properties, or takes it out when switched off. */
    public static void setupHttpProxy() {
        Properties props = getProperties("PKCS11");
        boolean use = "true".equals(props.getProperty("http_proxy_use"));
        for (String scheme : new String[]{"http", "https"}) {
            if (use) {
                // An unset URL or port is written as an empty string rather than left out.
                System.setProperty(scheme + ".proxyHost", props.getProperty("http_proxy_url", ""));
                System.setProperty(scheme + ".proxyPort", props.getProperty("http_proxy_port", ""));
            } else {
                // Both schemes are cleared together, so neither keeps a proxy once it is switched
                // off.
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
            }
        }
        logger.info("http proxy {}", use ? props.getProperty("http_proxy_url") : "off");
    }
}
