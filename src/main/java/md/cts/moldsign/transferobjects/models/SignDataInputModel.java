/*
 * Request body for signing data: the data and its content type, the signature format, the
 * algorithm, the certificate and PIN, and a callback Id and URL.
 */
package md.cts.moldsign.transferobjects.models;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SignDataInputModel {

    private String data;
    private String contentType;
    private String signFormat;
    private String algorithm;
    private CertificateModel certificate;
    private String pin;
    /**
     * The only field with a setter and no getter, so it is filled in after the request arrives.
     */
    private String requester;
    private String httpCallBackID;
    private String httpCallBackURL;

    public SignDataInputModel() {
    }

    public String getData() {
        return data;
    }

    public String getContentType() {
        return contentType;
    }

    public String getSignFormat() {
        return signFormat;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public CertificateModel getCertificate() {
        return certificate;
    }

    public String getPin() {
        return pin;
    }

    /**
     * Sets the requester once the request has arrived; no getter reads it back.
     */
    public void setRequester(String requester) {
        this.requester = requester;
    }

    public String getHttpCallBackID() {
        return httpCallBackID;
    }

    public String getHttpCallBackURL() {
        return httpCallBackURL;
    }
}
