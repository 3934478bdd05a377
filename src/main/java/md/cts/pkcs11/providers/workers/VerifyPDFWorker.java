/*
 * Checks each signed signature field of a PDF, and whether bytes were appended after the last
 * signature. Each signature is verified in turn: first its CMS value against its byte ranges, then
 * an optional signature time-stamp against the signature value, then the signer certificate's
 * validity at the signing time and its chain to trusted.jks. A value or time-stamp failure aborts
 * the whole job. Validity and trust problems only set a code on that signature's result, and
 * file-level problems set the integrity code.
 */
package md.cts.pkcs11.providers.workers;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertPathBuilder;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import md.cts.cryptography.pdf.PdfSignatureFailure;
import md.cts.cryptography.schedulers.Worker;
import md.cts.moldsign.transferobjects.models.PdfSignatureResultModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfInputModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfResponseModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.gov.stisc.Single;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStoreBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies the signatures of a PDF file and whether the file was changed after the last one.
 * A signature whose value or time-stamp does not match fails the operation, naming it; one whose
 * certificate was not valid at the signing time, or does not chain to a root in trusted.jks, gets a code.
 */
public final class VerifyPDFWorker implements Worker<VerifyPdfResponseModel> {

    private static final Logger logger = LoggerFactory.getLogger(VerifyPDFWorker.class);
    private final VerifyPdfInputModel input;

    public VerifyPDFWorker(VerifyPdfInputModel input) {
        this.input = input;
    }

    @Override
    public VerifyPdfResponseModel execute(String sessionId) throws OperationFailedException {
        byte[] pdf;
        try {
            // The whole file is kept in memory, because the signed content is cut from these bytes
            // and their length is compared below.
            pdf = Files.readAllBytes(Paths.get(input.getFile()));
        } catch (IOException | RuntimeException ex) {
            throw new OperationFailedException("exception.pdf.read_failed", ex);
        }
        List<PdfSignatureResultModel> results = new ArrayList<>();
        // This is the end of the furthest byte range seen so far; a signature's ranges are
        // [start1, length1, start2, length2], so its signed bytes end at start2 + length2.
        long signedEnd = 0;
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            for (PDSignatureField field : doc.getSignatureFields()) {
                PDSignature signature = field.getSignature();
                if (signature != null) {
                    int[] range = signature.getByteRange();
                    // The long cast keeps the sum from overflowing int. Example: ranges [0, 1000,
                    // 9000, 500] end at 9500, so a 9600-byte file has 100 bytes after that
                    // signature.
                    signedEnd = Math.max(signedEnd, (long) range[2] + range[3]);
                    results.add(verify(field.getFullyQualifiedName(), signature, signature.getSignedContent(pdf)));
                }
            }
        } catch (IOException ex) {
            throw new OperationFailedException("exception.pdf.read_failed", ex);
        }
        VerifyPdfResponseModel model = new VerifyPdfResponseModel();
        model.setSignatures(results);
        // No signature gives not_signed; otherwise a signed end short of the file length means
        // bytes were added after the last signature.
        if (results.isEmpty()) {
            model.setIntegrityCode("exception.pdf.not_signed");
        } else if (signedEnd != pdf.length) {
            model.setIntegrityCode("exception.pdf.modified_after_signing");
        }
        return model;
    }

    /**
     * Builds one result; a broken signature throws instead of returning, so the remaining
     * signatures of the file are not checked.
     */
    private PdfSignatureResultModel verify(String name, PDSignature signature, byte[] content) throws OperationFailedException {
        PdfSignatureResultModel result = new PdfSignatureResultModel();
        result.setName(name);
        try {
            // The signature is detached: the signed bytes come from the byte ranges, and the CMS
            // structure comes from the contents entry.
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(content), signature.getContents());
            // Only the first signer is checked; an empty signer set or no matching certificate
            // throws, and this is reported as signature_invalid.
            SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
            X509CertificateHolder holder = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID())
                    .iterator().next();
            X509Certificate cert = new X509Certificate(holder.getEncoded());
            result.setSigner(((Name) cert.getSubjectDN()).getRDN(ObjectID.commonName));
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder))) {
                throw PdfSignatureFailure.of("exception.pdf.signature_invalid", name, "signature value does not match", null);
            }
            // The time from the signature dictionary is used unless a signature time-stamp is
            // present, in which case the stamp's generation time replaces it.
            Date time = signature.getSignDate() == null ? null : signature.getSignDate().getTime();
            Attribute stamp = signer.getUnsignedAttributes() == null ? null
                    : signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
            if (stamp != null) {
                time = verifyTimeStamp(name, stamp, signer.getSignature());
            }
            // Without any time, validity is not checked, and the chain below is built for the
            // current time.
            if (time != null) {
                result.setSigningTime(time.toInstant().toString());
                try {
                    cert.checkValidity(time);
                } catch (GeneralSecurityException ex) {
                    result.setCode("exception.pdf.certificate_not_valid");
                }
            }
            // Trust is looked at only when the certificate was valid, so a result carries at most
            // one code.
            if (result.getCode() == null && !trusted(cert, cms, time)) {
                result.setCode("exception.pdf.certificate_not_trusted");
            }
        } catch (OperationFailedException ex) {
            // Failures raised above as OperationFailedException pass through unchanged instead of
            // being rewrapped by the general catch.
            throw ex;
        } catch (Exception ex) {
            logger.warn("signature {} does not verify", name, ex);
            throw PdfSignatureFailure.of("exception.pdf.signature_invalid", name, String.valueOf(ex.getMessage()), ex);
        }
        return result;
    }

    /** Whether the signer's certificate chains, through the signature's certificates, to a root in trusted.jks. */
    private static boolean trusted(X509Certificate cert, CMSSignedData cms, Date time) {
        try {
            X509CertSelector target = new X509CertSelector();
            target.setCertificate(cert);
            // The target selector makes the builder look for a path ending at exactly this
            // certificate, with the keystore's certificates as anchors.
            PKIXBuilderParameters params = new PKIXBuilderParameters(
                    KeyStore.getInstance(new File(Single.appDir, "trusted.jks"), "changeit".toCharArray()), target);
            // Revocation is not checked, and a null time makes PKIX validate at the current time.
            params.setRevocationEnabled(false);
            params.setDate(time);
            // Intermediate certificates are taken only from those embedded in the signature.
            params.addCertStore(new JcaCertStoreBuilder().addCertificates(cms.getCertificates()).build());
            CertPathBuilder.getInstance("PKIX").build(params);
            return true;
        } catch (Exception ex) {
            // Any failure to load the keystore or build a path returns false rather than throwing.
            logger.info("no chain to a trusted root: {}", ex.getMessage());
            return false;
        }
    }

    /** The time of a valid time-stamp over the signature value. */
    private static Date verifyTimeStamp(String name, Attribute stamp, byte[] signatureValue) throws Exception {
        // The attribute's first value is the time-stamp token, which is a CMS structure of its
        // own.
        TimeStampToken token = new TimeStampToken(new CMSSignedData(stamp.getAttrValues().getObjectAt(0)
                .toASN1Primitive().getEncoded()));
        X509CertificateHolder tsa = (X509CertificateHolder) token.getCertificates().getMatches(token.getSID())
                .iterator().next();
        // Checks the token's signature against the time-stamp authority's certificate carried in
        // the token.
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa));
        // The imprint must equal the digest of this signer's signature value, computed with the
        // algorithm the token names, so the stamp binds exactly this signature.
        byte[] imprint = MessageDigest.getInstance(token.getTimeStampInfo().getMessageImprintAlgOID().getId())
                .digest(signatureValue);
        if (!Arrays.equals(imprint, token.getTimeStampInfo().getMessageImprintDigest())) {
            throw PdfSignatureFailure.of("exception.pdf.timestamp_invalid", name, "time-stamp imprint does not match", null);
        }
        return token.getTimeStampInfo().getGenTime();
    }
}
