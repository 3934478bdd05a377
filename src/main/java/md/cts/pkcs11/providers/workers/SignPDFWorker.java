/*
 * Produces a signed copy of a PDF. execute reads the source, optionally shows a preview of the
 * visible signature, obtains the PIN, and asks the certificate's provider to run the signing with
 * its private key. sign adds a PDFBox signature dictionary with the CAdES detached subfilter,
 * saves an incremental update for external signing, and fills in the CMS made by cms. appearance
 * builds the visible field as a separate one-page template. cms builds a CAdES signer with
 * signing-certificate-v2 and, for PAdES-T, adds a signature time-stamp that timeStamp fetches from
 * the configured authority.
 */
package md.cts.pkcs11.providers.workers;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import md.cts.cryptography.providers.SecurityOperationsProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.cryptography.schedulers.Worker;
import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.pin_providers.PinDistributor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs a PDF (PAdES baseline, or PAdES-T with a signature time-stamp) with a card's private key,
 * with an optional visible appearance that the user may preview and confirm first.
 */
public final class SignPDFWorker implements Worker<SignPdfResponseModel> {

    private static final Logger logger = LoggerFactory.getLogger(SignPDFWorker.class);
    private final SignPdfInputModel input;
    /**
     * Matters only with signatureAppearance, since without an appearance there is nothing to
     * preview.
     */
    private final boolean userPreview;
    private final boolean signatureAppearance;
    /**
     * Labels for the appearance text and the preview title.
     */
    private final ResourceBundle rbundle = ResourceBundle.getBundle("translations");

    public SignPDFWorker(SignPdfInputModel input, boolean userPreview, boolean signatureAppearance) {
        this.input = input;
        this.userPreview = userPreview;
        this.signatureAppearance = signatureAppearance;
    }

    @Override
    public SignPdfResponseModel execute(String sessionId) throws OperationFailedException, InvalidPinException {
        CertificateModel certModel = input.getCertificate();
        X509Certificate cert = certModel.getCertificate();
        // The cast requires the IAIK certificate's subject to be a Name. The common name is shown
        // as the signer in the dictionary and the appearance.
        String signer = ((Name) cert.getSubjectDN()).getRDN(ObjectID.commonName);
        // Any other format, including null, gives a signature without a time-stamp.
        boolean timestamp = "PAdES-T".equalsIgnoreCase(input.getSignFormat());
        String source = input.getOriginalFile();
        String destination = input.getSaveToPath();
        if (destination == null || destination.isBlank()) {
            // Case-insensitive, so "contract.PDF" becomes "contract_signed.pdf". A name without a
            // .pdf ending just gets the suffix, so "scan" becomes "scan_signed.pdf".
            destination = source.replaceFirst("(?i)\\.pdf$", "") + "_signed.pdf";
        }
        byte[] pdf;
        try {
            // The whole file is held in memory; it is loaded from these bytes for the preview and
            // again for the real signature.
            pdf = Files.readAllBytes(Paths.get(source));
        } catch (IOException ex) {
            throw new OperationFailedException("exception.pdf.read_failed", ex);
        }
        // Taken once, so the preview, the signature dictionary and the appearance all show the
        // same time.
        Calendar time = Calendar.getInstance();
        if (signatureAppearance && userPreview) {
            // The preview comes before the PIN, so cancelling it never prompts for the PIN.
            preview(pdf, signer, time);
        }
        // A PIN in the input is used as given; a null or empty one makes PinDistributor prompt the
        // user.
        char[] pin = PinDistributor.obtainPin(sessionId, input.getPin() == null ? null : input.getPin().toCharArray());
        // A certificate with no provider id falls back to the manager's default provider.
        SecurityOperationsProvider provider = certModel.getProviderId() == null
                ? SecurityOperationsProviderManager.getDefault()
                : SecurityOperationsProviderManager.getProvider(certModel.getProviderId());
        byte[] signed;
        try {
            // The whole PDF signing runs inside the provider's key callback, where the private key
            // and its JCA provider are available.
            signed = provider.withPrivateKey(certModel, pin,
                    (key, jcaProvider) -> sign(pdf, signer, time, cms(cert, key, jcaProvider, timestamp)));
        } catch (InvalidPinException ex) {
            // A rejected PIN is removed from the session store before the error propagates.
            PinDistributor.clearPinSession(sessionId);
            throw ex;
        }
        try {
            // Overwrites an existing destination, and only after signing fully succeeded.
            Files.write(Paths.get(destination), signed);
        } catch (IOException ex) {
            throw new OperationFailedException("exception.pdf.write_failed", ex);
        }
        logger.info("signed PDF saved to {}", destination);
        return new SignPdfResponseModel(destination);
    }

    /** Makes the CMS signature of the signed content. */
    private interface CmsMaker {
        /**
         * Receives the bytes covered by the ByteRange and returns the DER-encoded CMS to embed.
         */
        byte[] make(InputStream content) throws Exception;
    }

    /** The PDF with a signature made by the maker, saved as an incremental update. */
    private byte[] sign(byte[] pdf, String signer, Calendar time, CmsMaker maker) throws Exception {
        try (PDDocument doc = Loader.loadPDF(pdf); SignatureOptions options = new SignatureOptions()) {
            PDSignature signature = new PDSignature();
            // Adobe.PPKLite with ETSI.CAdES.detached is the PAdES form of the signature
            // dictionary.
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
            signature.setName(signer);
            signature.setSignDate(time);
            // Space reserved for the CMS in the Contents entry; whatever maker returns, including
            // any time-stamp, must fit in it.
            options.setPreferredSignatureSize(32768);
            if (signatureAppearance) {
                options.setVisualSignature(appearance(doc, signer, time));
                // Places the visible signature on the first page, which is page index 0.
                options.setPage(0);
            }
            doc.addSignature(signature, options);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Writes the document with a placeholder for the signature. getContent then yields the
            // bytes outside the placeholder, and those are what the maker signs.
            ExternalSigningSupport external = doc.saveIncrementalForExternalSigning(out);
            // Fills the placeholder; this has to happen before out is read.
            external.setSignature(maker.make(external.getContent()));
            return out.toByteArray();
        }
    }

    /** A one-page document whose signature field shows the signer's name and the time. */
    private InputStream appearance(PDDocument source, String signer, Calendar time) throws IOException {
        // A box 240 by 48 points, placed 36 points from the lower-left corner of the page.
        PDRectangle rect = new PDRectangle(36, 36, 240, 48);
        try (PDDocument doc = new PDDocument()) {
            // Uses the real first page's media box, so the field lands at the same place on the
            // signed page.
            doc.addPage(new PDPage(source.getPage(0).getMediaBox()));
            PDAcroForm acroForm = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(acroForm);
            PDSignatureField field = new PDSignatureField(acroForm);
            acroForm.setSignaturesExist(true);
            // The signatures-exist and append-only flags tell viewers to save later changes as
            // incremental updates.
            acroForm.setAppendOnly(true);
            acroForm.getCOSObject().setDirect(true);
            acroForm.getFields().add(field);
            PDAnnotationWidget widget = field.getWidgets().get(0);
            widget.setRectangle(rect);
            PDFormXObject form = new PDFormXObject(new PDStream(doc));
            form.setResources(new PDResources());
            form.setFormType(1);
            // Form coordinates start at the widget's corner, so they run from 0 to 240 across and
            // 0 to 48 up.
            form.setBBox(new PDRectangle(rect.getWidth(), rect.getHeight()));
            PDAppearanceDictionary appearance = new PDAppearanceDictionary();
            appearance.getCOSObject().setDirect(true);
            PDAppearanceStream stream = new PDAppearanceStream(form.getCOSObject());
            appearance.setNormalAppearance(stream);
            widget.setAppearance(appearance);
            // Liberation Sans from the PDFBox jar, embedded as a Type 0 font, so signer names
            // outside Latin-1 can be shown.
            PDFont font = PDType0Font.load(doc,
                    PDDocument.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf"));
            try (PDPageContentStream cs = new PDPageContentStream(doc, stream)) {
                // The border is inset by half a point so the stroked line stays inside the box.
                cs.addRect(0.5f, 0.5f, rect.getWidth() - 1, rect.getHeight() - 1);
                cs.stroke();
                cs.beginText();
                cs.setFont(font, 10);
                // Text starts 6 points in and 28 points up; the next line, 16 points lower, sits
                // at 12.
                cs.newLineAtOffset(6, 28);
                cs.showText(rbundle.getString("pdf.signature.signed_by") + " " + signer);
                cs.newLineAtOffset(0, -16);
                cs.showText(rbundle.getString("pdf.signature.date") + " "
                        + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(time.getTime()));
                cs.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            // Returned as a stream because that is what SignatureOptions reads the template from.
            return new ByteArrayInputStream(out.toByteArray());
        }
    }

    /** Shows the first page with the appearance; a cancel fails the operation. */
    private void preview(byte[] pdf, String signer, Calendar time) throws OperationFailedException {
        BufferedImage image;
        // Runs the real sign path with an empty CMS, so the preview shows exactly where the
        // appearance will be placed. The result is only rendered, never saved.
        try (PDDocument doc = Loader.loadPDF(sign(pdf, signer, time, content -> new byte[0]))) {
            // The first page at 72 DPI, which is one pixel per point.
            image = new PDFRenderer(doc).renderImageWithDPI(0, 72);
        } catch (Exception ex) {
            throw new OperationFailedException("exception.pdf.sign_failed", ex);
        }
        // Stays CANCEL_OPTION if the dialog never ran, for example after an interrupt, so that
        // case cancels too.
        int[] answer = {JOptionPane.CANCEL_OPTION};
        try {
            SwingUtilities.invokeAndWait(() -> {
                JScrollPane pane = new JScrollPane(new JLabel(new ImageIcon(image)));
                // The image width plus 24 pixels for the scroll bar, capped at 700 pixels, and 600
                // pixels high.
                pane.setPreferredSize(new Dimension(Math.min(image.getWidth() + 24, 700), 600));
                answer[0] = JOptionPane.showConfirmDialog(null, pane, rbundle.getString("pdf.preview.title"),
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            });
        } catch (InterruptedException | InvocationTargetException ex) {
            logger.error("preview", ex);
        }
        // Closing the dialog also counts as cancel.
        if (answer[0] != JOptionPane.OK_OPTION) {
            throw new OperationFailedException("exception.pdf.preview_canceled");
        }
    }

    /** CAdES detached signature with signing-certificate-v2, time-stamped for PAdES-T. */
    private static CmsMaker cms(X509Certificate cert, PrivateKey key, Provider jcaProvider, boolean timestamp) {
        return content -> {
            X509CertificateHolder holder = new JcaX509CertificateHolder(cert);
            // The certificate's SHA-256 hash plus its issuer and serial number. ESSCertIDv2 built
            // without an algorithm stands for SHA-256.
            ESSCertIDv2 certId = new ESSCertIDv2(sha256(cert.getEncoded()),
                    new IssuerSerial(new GeneralNames(new GeneralName(holder.getIssuer())), holder.getSerialNumber()));
            AttributeTable signed = new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                    new DERSet(new SigningCertificateV2(certId))));
            // EC keys sign with SHA256withECDSA; any other key algorithm uses SHA256withRSA.
            String algorithm = "SHA256with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : "RSA");
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            // Default signed attributes plus signing-certificate-v2, with signing-time removed,
            // because PAdES takes the signing time from the dictionary instead.
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .setSignedAttributeGenerator(parameters -> new DefaultSignedAttributeTableGenerator(signed)
                            .getAttributes(parameters).remove(CMSAttributes.signingTime))
                    .build(new JcaContentSignerBuilder(algorithm).setProvider(jcaProvider).build(key), holder));
            // The signer certificate is embedded so verifiers can find it in the CMS.
            generator.addCertificates(new JcaCertStore(List.of(holder)));
            // false means detached: the PDF bytes are not stored inside the CMS.
            CMSSignedData data = generator.generate(new CMSProcessableByteArray(content.readAllBytes()), false);
            if (timestamp) {
                // The only signer, the one added above.
                SignerInformation signer = data.getSignerInfos().getSigners().iterator().next();
                // The time-stamp covers the signature value and goes into the unsigned attributes,
                // so adding it leaves the signature valid.
                AttributeTable unsigned = new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                        new DERSet(timeStamp(signer.getSignature()).toCMSSignedData().toASN1Structure())));
                data = CMSSignedData.replaceSigners(data,
                        new SignerInformationStore(SignerInformation.replaceUnsignedAttributes(signer, unsigned)));
            }
            return data.getEncoded();
        };
    }

    /** An RFC 3161 time-stamp of the signature value from the authority at tsa_url. */
    private static TimeStampToken timeStamp(byte[] signatureValue) throws Exception {
        // Without tsa_url, the empty string fails inside the try when it is turned into a URL, so
        // it reports exception.pdf.timestamp_failed.
        String url = PropertiesLoader.getProperties("PKCS11").getProperty("tsa_url", "");
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        // Asks the authority to include its certificate in the token.
        generator.setCertReq(true);
        TimeStampRequest request = generator.generate(TSPAlgorithms.SHA256, sha256(signatureValue),
                BigInteger.valueOf(new SecureRandom().nextLong()));
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            connection.setDoOutput(true);
            // Waits 10 seconds to connect and 20 seconds to read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Content-Type", "application/timestamp-query");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getEncoded());
            }
            TimeStampResponse response;
            try (InputStream in = connection.getInputStream()) {
                response = new TimeStampResponse(in);
            }
            // Throws when the response's imprint, nonce or policy does not fit the request.
            response.validate(request);
            // A rejected request carries no token, so its status text becomes the error.
            if (response.getTimeStampToken() == null) {
                throw new IOException(response.getStatusString());
            }
            return response.getTimeStampToken();
        } catch (Exception ex) {
            logger.error("time-stamp from {}", url, ex);
            // Any failure here, including a missing token, becomes exception.pdf.timestamp_failed.
            throw new OperationFailedException("exception.pdf.timestamp_failed", ex);
        }
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }
}
