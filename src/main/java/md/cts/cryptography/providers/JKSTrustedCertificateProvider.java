/*
 * Supplies the root certificates for path building from a key store file in the app folder,
 * opening and parsing the file again on every getCertificates call, so refresh has nothing to do.
 */
package md.cts.cryptography.providers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.gov.stisc.Single;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The trusted root certificates, from a key store in the app folder (read at each call).
 */
public final class JKSTrustedCertificateProvider implements CertificateProvider {

    private static final Logger logger = LoggerFactory.getLogger(JKSTrustedCertificateProvider.class);
    private static final Path STORE = Paths.get(Single.appDir, "trusted.jks");
    private static final char[] PASSWORD = "changeit".toCharArray();

    @Override
    public String getId() {
        return "JKS";
    }

    @Override
    public List<CertificateModel> getCertificates(boolean privateOnly) {
        List<CertificateModel> result = new ArrayList<>();
        // Every model here is marked as having no private key, so a privateOnly request gets none;
        // a missing file also gives an empty list.
        if (privateOnly || !Files.exists(STORE)) {
            return result;
        }
        try (InputStream in = Files.newInputStream(STORE)) {
            // The store type is the JVM's configured default keystore type, whatever the file's
            // name.
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(in, PASSWORD);
            for (String alias : Collections.list(store.aliases())) {
                Certificate cert = store.getCertificate(alias);
                // Entries that are not X.509, and aliases with no certificate, for which
                // getCertificate returns null, are skipped.
                if (cert instanceof X509Certificate x509) {
                    result.add(new CertificateModel(getId(), x509, false));
                }
            }
        } catch (IOException | GeneralSecurityException ex) {
            // Whatever was read before the failure is returned, which is nothing when the load
            // itself fails.
            logger.error("trusted roots {}", STORE, ex);
        }
        return result;
    }

    @Override
    public void refresh() {
        // the store is read at each call
    }
}
