package md.cts.moldsign.transferobjects.models;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SignSimpleDataResponseModel {

    private String data;

    public SignSimpleDataResponseModel() {
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
