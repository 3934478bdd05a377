/*
 * Gathers the certificates of every offered provider into one list and gives each a verification
 * code, by checking its validity period and then building a PKIX path to the roots of the trusted
 * providers. Two lists are kept: offered providers supply the certificates that are returned,
 * trusted providers supply the anchors. Both are read again on each call through trust(), which
 * also hands all offered certificates to the path builder as possible intermediates.
 * getCertificateChain uses the same Trust to map each certificate of a built path back to its
 * model, and a provider that throws counts as having no certificates.
 */
package md.cts.cryptography.providers;

import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.providers.PKCS11Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All registered certificate providers; the "PKCS11" provider of the cards is always there.
 */
public final class GlobalCertificateProvider {

    /** verified: in its validity period and chains to a trusted root. */
    public static final int VERIFIED = 0;
    /** verified: expired or not yet valid. */
    public static final int OUTSIDE_VALIDITY = 1;
    /** verified: no chain to a trusted root. */
    public static final int UNTRUSTED = 2;

    private static final Logger logger = LoggerFactory.getLogger(GlobalCertificateProvider.class);
    private static final GlobalCertificateProvider INSTANCE = new GlobalCertificateProvider();

    /**
     * CopyOnWriteArrayList lets the loops below iterate over a snapshot while another thread
     * registers or removes a provider.
     */
    private final List<CertificateProvider> offered = new CopyOnWriteArrayList<>();
    private final List<CertificateProvider> trusted = new CopyOnWriteArrayList<>();

    private GlobalCertificateProvider() {
        // The cards' provider is offered from the start; removeProvider with its id takes it out
        // like any other.
        offered.add(PKCS11Provider.INSTANCE);
    }

    public static GlobalCertificateProvider get() {
        return INSTANCE;
    }

    /** trusted: the provider holds trusted roots, not certificates to offer. */
    public void registerProvider(CertificateProvider provider, boolean trusted) {
        // Removing by id first keeps ids unique across both lists, so registering again under an
        // id replaces the old provider, even when it moves between offered and trusted.
        removeProvider(provider.getId());
        (trusted ? this.trusted : offered).add(provider);
    }

    public void removeProvider(String providerId) {
        offered.removeIf(p -> p.getId().equals(providerId));
        trusted.removeIf(p -> p.getId().equals(providerId));
    }

    /** A new mutable list, each model's verified set. */
    public List<CertificateModel> getCertificates(boolean privateOnly) {
        List<CertificateModel> result = new ArrayList<>();
        for (CertificateProvider provider : offered) {
            result.addAll(certificatesOf(provider, privateOnly));
        }
        // Trust material is rebuilt on each listing, so a root added to a trusted provider counts
        // from the next call on.
        verify(result);
        return result;
    }

    public List<CertificateModel> getCertificatesForProvider(String providerId, boolean privateOnly) {
        List<CertificateModel> result = new ArrayList<>();
        for (CertificateProvider provider : offered) {
            // An id that no offered provider has gives an empty list.
            if (provider.getId().equals(providerId)) {
                result.addAll(certificatesOf(provider, privateOnly));
            }
        }
        verify(result);
        return result;
    }

    /** The chain from the certificate up to its trusted root; only the certificate when there is none. */
    public List<CertificateModel> getCertificateChain(CertificateModel model) {
        List<CertificateModel> chain = new ArrayList<>();
        Trust trust = trust();
        try {
            // A PKIX path runs from the target upward and leaves out the trust anchor, which is
            // added separately below.
            PKIXCertPathBuilderResult path = trust.buildPath(model.getCertificate());
            for (Certificate cert : path.getCertPath().getCertificates()) {
                // Intermediates come from offered providers and so are in known; only a target
                // that no provider holds is missing, and it falls back to the requested model.
                chain.add(trust.known.getOrDefault(cert, model));
            }
            // Anchors are built only from trusted providers' roots, so the anchor always has a
            // model here.
            chain.add(trust.known.get(path.getTrustAnchor().getTrustedCert()));
        } catch (GeneralSecurityException ex) {
            // Also reached when no trusted provider has any root, since buildPath then fails at
            // once.
            logger.info("no chain to a trusted root: {}", ex.getMessage());
            chain.add(model);
        }
        return chain;
    }

    public void refreshProviderCertificates() {
        for (CertificateProvider provider : offered) {
            provider.refresh();
        }
        for (CertificateProvider provider : trusted) {
            provider.refresh();
        }
    }

    /**
     * A failing provider is logged and adds nothing, so the other providers' certificates are
     * still listed.
     */
    private static List<CertificateModel> certificatesOf(CertificateProvider provider, boolean privateOnly) {
        try {
            return provider.getCertificates(privateOnly);
        } catch (RuntimeException ex) {
            logger.error("certificates of provider {}", provider.getId(), ex);
            return List.of();
        }
    }

    private void verify(List<CertificateModel> models) {
        Trust trust = trust();
        for (CertificateModel model : models) {
            X509Certificate cert = model.getCertificate();
            try {
                // Validity is checked first: an expired or not yet valid certificate gets
                // OUTSIDE_VALIDITY even if it would chain to a root, and no path is built for it.
                cert.checkValidity();
            } catch (GeneralSecurityException ex) {
                model.setVerified(OUTSIDE_VALIDITY);
                continue;
            }
            try {
                trust.buildPath(cert);
                model.setVerified(VERIFIED);
            } catch (GeneralSecurityException ex) {
                // Any path failure, including having no trusted roots at all, counts as UNTRUSTED.
                model.setVerified(UNTRUSTED);
            }
        }
    }

    /** The trusted roots and the certificates of all providers, with the model of each. */
    private Trust trust() {
        Trust trust = new Trust(new HashSet<>(), new ArrayList<>(), new HashMap<>());
        for (CertificateProvider provider : trusted) {
            for (CertificateModel root : certificatesOf(provider, false)) {
                X509Certificate rootCert = root.getCertificate();
                // Roots are put first and offered certificates use putIfAbsent, so a certificate
                // that is both trusted and offered maps to its trusted model.
                trust.known.put(rootCert, root);
                // A null name-constraints argument leaves the anchor unconstrained.
                trust.anchors.add(new TrustAnchor(rootCert, null));
            }
        }
        for (CertificateProvider provider : offered) {
            for (CertificateModel other : certificatesOf(provider, false)) {
                X509Certificate otherCert = other.getCertificate();
                trust.known.putIfAbsent(otherCert, other);
                // Offered certificates are only candidates for intermediates, never anchors.
                trust.store.add(otherCert);
            }
        }
        return trust;
    }

    private record Trust(Set<TrustAnchor> anchors, List<X509Certificate> store,
                         Map<Certificate, CertificateModel> known) {

        PKIXCertPathBuilderResult buildPath(X509Certificate cert) throws GeneralSecurityException {
            // PKIXBuilderParameters rejects an empty anchor set, so that case is turned into its
            // own GeneralSecurityException first.
            if (anchors.isEmpty()) {
                throw new GeneralSecurityException("no trusted roots");
            }
            List<X509Certificate> certs = new ArrayList<>(store);
            // The target goes into a copy of the store, so the selector can find a certificate
            // that no offered provider holds.
            certs.add(cert);
            X509CertSelector target = new X509CertSelector();
            target.setCertificate(cert);
            PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
            // Revocation is not checked, so a revoked certificate that chains to a root still gets
            // VERIFIED.
            params.setRevocationEnabled(false);
            params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs)));
            // When no path reaches an anchor, build throws CertPathBuilderException, a
            // GeneralSecurityException.
            return (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(params);
        }
    }
}
