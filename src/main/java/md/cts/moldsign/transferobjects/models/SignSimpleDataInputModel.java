/*
 * Request body holding one data string, with no accessors.
 */
package md.cts.moldsign.transferobjects.models;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SignSimpleDataInputModel {

    private String data;

    public SignSimpleDataInputModel() {
    }
}
