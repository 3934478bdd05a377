/*
 * Response holding one data string, with no constructor that sets it.
 */
package md.cts.moldsign.transferobjects.models;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SignSimpleDataResponseModel {

    private String data;

    public SignSimpleDataResponseModel() {
    }
}
