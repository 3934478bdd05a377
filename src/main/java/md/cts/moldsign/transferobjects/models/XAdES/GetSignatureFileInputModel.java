/*
 * Request body naming a signature file by its path.
 */
package md.cts.moldsign.transferobjects.models.XAdES;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class GetSignatureFileInputModel {

    private String signatureFile;

    public GetSignatureFileInputModel() {
    }

    public String getSignatureFile() {
        return signatureFile;
    }
}
