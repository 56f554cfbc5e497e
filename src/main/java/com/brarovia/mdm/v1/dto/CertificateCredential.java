package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * One certificate credential: its type, its encoded data and the password that opens it.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "certificateCredential")
public class CertificateCredential {

    @Attribute(name = "type", required = false)
    protected String type;
    @Element(name = "data", required = false)
    protected String data;
    @Element(name = "password", required = false)
    protected String password;

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public String getPassword() {
        return password;
    }
}
