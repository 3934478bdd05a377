/*
 * Response carrying the signed data as one string, set only through the constructor.
 */
package md.cts.moldsign.transferobjects.models;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SignDataResponseModel {

    private String data;

    public SignDataResponseModel() {
    }

    public SignDataResponseModel(String data) {
        this.data = data;
    }
}
