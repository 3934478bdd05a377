/*
 * Result of checking a PDF: one entry per signature, plus an integrity code and message for the
 * document as a whole.
 */
package md.cts.moldsign.transferobjects.models;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement
public class VerifyPdfResponseModel {

    /**
     * Null until setSignatures is called; nothing here creates an empty list.
     */
    private List<PdfSignatureResultModel> signatures;
    private String integrityCode;
    private String integrityMessage;

    public VerifyPdfResponseModel() {
    }

    public List<PdfSignatureResultModel> getSignatures() {
        return signatures;
    }

    public void setSignatures(List<PdfSignatureResultModel> signatures) {
        this.signatures = signatures;
    }

    public String getIntegrityCode() {
        return integrityCode;
    }

    public void setIntegrityCode(String integrityCode) {
        this.integrityCode = integrityCode;
    }

    /**
     * No getter exists for the message; it is written here for the response.
     */
    public void setIntegrityMessage(String integrityMessage) {
        this.integrityMessage = integrityMessage;
    }
}
