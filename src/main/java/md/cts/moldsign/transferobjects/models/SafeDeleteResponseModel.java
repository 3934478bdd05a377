/*
 * Response reporting a file and whether it was deleted. deleted is a primitive boolean and reads
 * false until set.
 */
package md.cts.moldsign.transferobjects.models;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SafeDeleteResponseModel {

    private String file;
    private boolean deleted;

    public SafeDeleteResponseModel() {
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
