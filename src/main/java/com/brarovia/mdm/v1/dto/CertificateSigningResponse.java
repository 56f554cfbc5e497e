package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * The server's answer to a certificate signing request: a code (0 on success), the client certificate, its chain and the root certificate, each Base64.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "certificateSigningResponse")
public class CertificateSigningResponse {

    @Attribute(name = "code", required = false)
    protected int code;
    @Element(name = "clientCertificate", required = false)
    protected String clientCertificate;
    @Element(name = "clientCertificateChain", required = false)
    protected StringList clientCertificateChain;
    @Element(name = "rootCertificate", required = false)
    protected String rootCertificate;

    public int getCode() {
        return code;
    }

    public String getClientCertificate() {
        return clientCertificate;
    }

    public StringList getClientCertificateChain() {
        return clientCertificateChain;
    }

    public String getRootCertificate() {
        return rootCertificate;
    }
}
