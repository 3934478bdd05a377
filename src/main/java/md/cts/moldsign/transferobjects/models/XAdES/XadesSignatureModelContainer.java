package md.cts.moldsign.transferobjects.models.XAdES;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class XadesSignatureModelContainer {

    private String fileLocation;

    public XadesSignatureModelContainer() {
    }

    public String getFileLocation() {
        return fileLocation;
    }

    public void setFileLocation(String fileLocation) {
        this.fileLocation = fileLocation;
    }
}
