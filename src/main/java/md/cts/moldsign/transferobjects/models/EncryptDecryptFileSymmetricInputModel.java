/*
 * Request body for symmetric encryption or decryption of a file: the source path, the output path,
 * an algorithm name and a password, all read through getters.
 */
package md.cts.moldsign.transferobjects.models;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class EncryptDecryptFileSymmetricInputModel {

    private String filePath;
    private String saveFileTo;
    private String algorithm;
    private String password;

    public EncryptDecryptFileSymmetricInputModel() {
    }

    public String getFilePath() {
        return filePath;
    }

    public String getSaveFileTo() {
        return saveFileTo;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getPassword() {
        return password;
    }
}
