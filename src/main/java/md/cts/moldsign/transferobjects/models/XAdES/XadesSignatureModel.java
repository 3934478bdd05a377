package md.cts.moldsign.transferobjects.models.XAdES;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * One XAdES signature of a signature file: its Id, the signer's common name, the signing time
 * (xsd:dateTime) and its counter-signatures.
 */
@XmlRootElement
public class XadesSignatureModel {

    private String id;
    private String signer;
    private String signingTime;
    private List<XadesSignatureModel> counterSignatures = new ArrayList<>();

    public XadesSignatureModel() {
    }

    public XadesSignatureModel(String id, String signer, String signingTime) {
        this.id = id;
        this.signer = signer;
        this.signingTime = signingTime;
    }

    public List<XadesSignatureModel> getCounterSignatures() {
        return counterSignatures;
    }
}
