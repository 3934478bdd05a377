/*
 * Result for one signature found in a PDF: its name, signer, signing time as text, and a code with
 * its message. Values are written through setters, and code is the only one that can be read back.
 */
package md.cts.moldsign.transferobjects.models;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PdfSignatureResultModel {

    private String name;
    private String signer;
    private String signingTime;
    private String code;
    private String message;

    public PdfSignatureResultModel() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSigner(String signer) {
        this.signer = signer;
    }

    public void setSigningTime(String signingTime) {
        this.signingTime = signingTime;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
