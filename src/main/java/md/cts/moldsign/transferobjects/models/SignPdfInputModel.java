/*
 * Request body for signing a PDF: the source file, the output path, the certificate, the PIN and
 * the signature format.
 */
package md.cts.moldsign.transferobjects.models;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SignPdfInputModel {

    private String originalFile;
    private String saveToPath;
    private CertificateModel certificate;
    private String pin;
    private String signFormat;

    public SignPdfInputModel() {
    }

    /**
     * Builds the request from a data-signing request, taking its certificate, PIN and format and
     * adding the two paths.
     */
    public SignPdfInputModel(SignDataInputModel data, String originalFile, String saveToPath) {
        this.originalFile = originalFile;
        this.saveToPath = saveToPath;
        this.certificate = data.getCertificate();
        this.pin = data.getPin();
        this.signFormat = data.getSignFormat();
    }

    public String getOriginalFile() {
        return originalFile;
    }

    public String getSaveToPath() {
        return saveToPath;
    }

    public CertificateModel getCertificate() {
        return certificate;
    }

    public String getPin() {
        return pin;
    }

    /**
     * Lets the PIN be replaced after construction.
     */
    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getSignFormat() {
        return signFormat;
    }
}
