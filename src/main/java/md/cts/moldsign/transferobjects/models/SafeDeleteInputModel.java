/*
 * Request body naming a file, an algorithm name and a retry count for a delete. nrRetries is a
 * primitive int, so a request without it reads as 0.
 */
package md.cts.moldsign.transferobjects.models;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SafeDeleteInputModel {

    private String file;
    private String algorithm;
    private int nrRetries;

    public SafeDeleteInputModel() {
    }

    public String getFile() {
        return file;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public int getNrRetries() {
        return nrRetries;
    }
}
