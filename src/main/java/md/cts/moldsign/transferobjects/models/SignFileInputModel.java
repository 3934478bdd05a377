/*
 * Request body for signing one or more files, optionally into a given signature file, saved to
 * saveToPath with a certificate, PIN and format.
 */
package md.cts.moldsign.transferobjects.models;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement
public class SignFileInputModel {

    private List<String> files;
    private String signatureFile;
    private String saveToPath;
    private CertificateModel certificate;
    private String pin;
    private String signFormat;

    public SignFileInputModel() {
    }

    /**
     * Turns a data-signing request into a file request for one file. The certificate, PIN and
     * format are taken from the request, and signatureFile is left null.
     */
    public SignFileInputModel(SignDataInputModel data, String file, String saveToPath) {
        // List.of gives an unmodifiable list and throws on a null file.
        this.files = List.of(file);
        this.saveToPath = saveToPath;
        this.certificate = data.getCertificate();
        this.pin = data.getPin();
        this.signFormat = data.getSignFormat();
    }

    public List<String> getFiles() {
        return files;
    }

    public String getSignatureFile() {
        return signatureFile;
    }

    public void setSignatureFile(String signatureFile) {
        this.signatureFile = signatureFile;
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
}
