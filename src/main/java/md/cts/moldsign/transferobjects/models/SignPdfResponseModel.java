/*
 * Response giving the path where the signed PDF was saved.
 */
package md.cts.moldsign.transferobjects.models;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SignPdfResponseModel {

    private String saveToPath;

    public SignPdfResponseModel() {
    }

    public SignPdfResponseModel(String saveToPath) {
        this.saveToPath = saveToPath;
    }

    public String getSaveToPath() {
        return saveToPath;
    }
}
