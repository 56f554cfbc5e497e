package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * A certificate credential profile: its id, name and signature, its configuration properties and
 * the credentials it carries.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "certificateProfile")
public class CertificateCredentialProfile {

    @Attribute(name = "id", required = false)
    protected String id;
    @Attribute(name = "name", required = false)
    protected String name;
    @Attribute(name = "signature", required = false)
    protected String signature;
    @Element(name = "properties", required = false)
    protected ItemList properties;
    @Element(name = "data", required = false)
    protected CertificateCredentialList data;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }

    public ItemList getProperties() {
        return properties;
    }

    public CertificateCredentialList getData() {
        return data;
    }
}
