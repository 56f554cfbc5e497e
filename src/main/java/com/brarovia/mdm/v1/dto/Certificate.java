package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * One certificate: its id, type and Base64 data.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "certificate")
public class Certificate {

    @Attribute(name = "certificateId", required = false)
    protected String certificateId;
    @Attribute(name = "type", required = false)
    protected String type;
    @Attribute(name = "signature", required = false)
    protected String signature;
    @Element(name = "data", required = false)
    protected String data;

    public String getCertificateId() {
        return certificateId;
    }

    public void setCertificateId(String value) {
        this.certificateId = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getSignature() {
        return signature;
    }

    public String getData() {
        return data;
    }

    public void setData(String value) {
        this.data = value;
    }
}
