/*
 * Response holding one file path, set only by the constructor; the empty constructor serves JAXB.
 */
package md.cts.moldsign.transferobjects.models;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class EncryptDecryptFileResponseModel {

    private String filePath;

    public EncryptDecryptFileResponseModel() {
    }

    public EncryptDecryptFileResponseModel(String filePath) {
        this.filePath = filePath;
    }
}
