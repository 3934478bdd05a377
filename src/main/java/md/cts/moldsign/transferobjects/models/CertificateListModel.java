/*
 * JAXB root element that carries a list of certificates in a response. The list is stored as
 * passed.
 */
package md.cts.moldsign.transferobjects.models;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement
public class CertificateListModel {

    private List<CertificateModel> certificates;

    public CertificateListModel() {
    }

    public CertificateListModel(List<CertificateModel> certificates) {
        this.certificates = certificates;
    }
}
