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

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
