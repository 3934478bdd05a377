/*
 * Reads a signature container and selects either all top-level signatures or the one with the
 * given Id. It checks each in document order with a single xades4j verifier anchored in
 * trusted.jks. Signed files are read through SignedFilesResolver, and each signature that passes
 * is summarised by XadesContainer.describe.
 */
package md.cts.pkcs11.providers.workers;

import java.io.File;
import java.security.KeyStore;
import java.util.List;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.moldsign.transferobjects.models.VerifySignedFileResponseModel;
import md.cts.cryptography.schedulers.Worker;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.signatures.SignedFilesResolver;
import md.cts.pkcs11.providers.workers.signatures.XadesContainer;
import md.cts.pkcs11.providers.workers.signatures.XadesSignatureFailure;
import md.gov.stisc.Single;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import xades4j.providers.impl.PKIXCertificateValidationProvider;
import xades4j.verification.SignatureSpecificVerificationOptions;
import xades4j.verification.XadesVerificationProfile;
import xades4j.verification.XadesVerifier;

/**
 * Verifies the signatures of a signature file (or the one with signatureId) against the signed
 * files, trusting the roots in the app folder's trusted.jks. The first invalid signature fails
 * the job with an XadesSignatureFailure.
 */
public final class VerifySignedFileWorker implements Worker<VerifySignedFileResponseModel> {

    private final String signature;
    private final List<String> signedFiles;
    private final String signatureId;

    public VerifySignedFileWorker(SecurityOperationsProvider provider, String signature, List<String> signedFiles, String signatureId) {
        this.signature = signature;
        // A null list becomes empty, so the resolver knows no files and cannot resolve detached
        // references.
        this.signedFiles = signedFiles == null ? List.of() : signedFiles;
        this.signatureId = signatureId;
    }

    @Override
    public VerifySignedFileResponseModel execute(String sessionId) throws OperationFailedException {
        Document doc = XadesContainer.read(signature);
        // A null or empty Id selects the root's direct signatures. A given Id may also name a
        // counter-signature, and an unknown Id fails with not_found.
        List<Element> signatures = signatureId == null || signatureId.isEmpty()
                ? XadesContainer.signatures(doc)
                : List.of(XadesContainer.find(doc, signatureId));
        XadesVerifier verifier;
        try {
            // A missing or unreadable keystore fails the job before any signature is checked.
            KeyStore trusted = KeyStore.getInstance(new File(Single.appDir, "trusted.jks"), "changeit".toCharArray());
            // checkRevocation(false) turns revocation checks off.
            verifier = new XadesVerificationProfile(
                    PKIXCertificateValidationProvider.builder(trusted).checkRevocation(false).build())
                    .newVerifier();
        } catch (Exception ex) {
            throw new OperationFailedException("exception.signatures.verification.no_trusted_roots", ex);
        }
        VerifySignedFileResponseModel result = new VerifySignedFileResponseModel();
        for (Element element : signatures) {
            try {
                // A fresh resolver for each signature supplies the signed files' bytes to its
                // references by file name.
                verifier.verify(element, new SignatureSpecificVerificationOptions()
                        .useResourceResolver(new SignedFilesResolver(signedFiles)));
            } catch (Exception ex) {
                throw XadesSignatureFailure.of(element.getAttribute("Id"), ex);
            }
            // Only signatures that passed are added, in document order.
            result.getSignatures().add(XadesContainer.describe(element));
        }
        return result;
    }
}
