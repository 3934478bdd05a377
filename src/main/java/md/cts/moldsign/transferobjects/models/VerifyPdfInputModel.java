/*
 * Request body naming the PDF file to verify.
 */
package md.cts.moldsign.transferobjects.models;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VerifyPdfInputModel {

    private String file;

    public VerifyPdfInputModel() {
    }

    public String getFile() {
        return file;
    }
}
