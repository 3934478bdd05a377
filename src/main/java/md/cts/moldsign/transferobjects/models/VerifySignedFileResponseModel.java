/*
 * Response listing XAdES signatures. Callers fill it by adding to the list from getSignatures.
 */
package md.cts.moldsign.transferobjects.models;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModel;

/**
 * The signatures that were verified and found valid.
 */
@XmlRootElement
public class VerifySignedFileResponseModel {

    /**
     * Starts empty and is never replaced, because there is no setter; an unfilled response sends
     * an empty list.
     */
    private List<XadesSignatureModel> signatures = new ArrayList<>();

    public VerifySignedFileResponseModel() {
    }

    public List<XadesSignatureModel> getSignatures() {
        return signatures;
    }
}
