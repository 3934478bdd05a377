/*
 * Request body for verifying a signature file against the files it signs, with an optional
 * signature Id.
 */
package md.cts.moldsign.transferobjects.models;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement
public class VerifySignedFileInputModel {

    private String signature;
    private List<String> signedFiles;
    /**
     * Names one signature in the file; getSignatureId returns null when the request leaves it out.
     */
    private String signatureId;

    public VerifySignedFileInputModel() {
    }

    public String getSignature() {
        return signature;
    }

    public List<String> getSignedFiles() {
        return signedFiles;
    }

    public String getSignatureId() {
        return signatureId;
    }
}
