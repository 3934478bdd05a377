/*
 * Holds a file location and a list of XAdES signature models, read and written as a JAXB root
 * element. The list starts empty and has no setter; its getter returns the same list object, so
 * callers fill it in place.
 */
package md.cts.moldsign.transferobjects.models.XAdES;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement
public class XadesSignatureModelContainer {

    private String fileLocation;
    private List<XadesSignatureModel> signatures = new ArrayList<>();

    public XadesSignatureModelContainer() {
    }

    public String getFileLocation() {
        return fileLocation;
    }

    public void setFileLocation(String fileLocation) {
        this.fileLocation = fileLocation;
    }

    public List<XadesSignatureModel> getSignatures() {
        return signatures;
    }
}
