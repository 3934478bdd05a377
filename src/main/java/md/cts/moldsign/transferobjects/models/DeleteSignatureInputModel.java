/*
 * Request body naming a signature file, the Id of one signature in it, and where to save the
 * result. Its values are exposed only through getters.
 */
package md.cts.moldsign.transferobjects.models;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DeleteSignatureInputModel {

    private String signatureFile;
    private String signatureId;
    private String saveToPath;

    public DeleteSignatureInputModel() {
    }

    public String getSignatureFile() {
        return signatureFile;
    }

    public String getSignatureId() {
        return signatureId;
    }

    public String getSaveToPath() {
        return saveToPath;
    }
}
