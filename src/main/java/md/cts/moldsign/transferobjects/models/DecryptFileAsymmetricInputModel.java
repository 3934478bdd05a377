/*
 * Request body for decrypting a file with a certificate: the source path, the output path, the
 * certificate and its PIN. All four values are exposed only through getters.
 */
package md.cts.moldsign.transferobjects.models;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DecryptFileAsymmetricInputModel {

    private String filePath;
    private String saveFileTo;
    private CertificateModel certificate;
    private String pin;

    public DecryptFileAsymmetricInputModel() {
    }

    public String getFilePath() {
        return filePath;
    }

    public String getSaveFileTo() {
        return saveFileTo;
    }

    public CertificateModel getCertificate() {
        return certificate;
    }

    public String getPin() {
        return pin;
    }
}
