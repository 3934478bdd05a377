/*
 * Request body for encrypting a file to a certificate: the source path, the output path and the
 * certificate. Unlike the decrypt request, it carries no PIN.
 */
package md.cts.moldsign.transferobjects.models;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class EncryptFileAsymmetricInputModel {

    private String filePath;
    private String saveFileTo;
    private CertificateModel certificate;

    public EncryptFileAsymmetricInputModel() {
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
}
