package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Moves the device to another server.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "commandReEnrol")
public class CommandReEnrol extends Command {

    @Element(name = "url", required = false)
    protected String url;
    @Element(name = "secret", required = false)
    protected String secret;
    @Element(name = "userId", required = false)
    protected String userId;
    @Element(name = "certificateClaim", required = false)
    protected String certificateClaim;
    @Element(name = "certificateChain", required = false)
    protected Certificates certificateChain;

    public String getUrl() {
        return url;
    }

    public String getSecret() {
        return secret;
    }

    public String getUserId() {
        return userId;
    }

    public String getCertificateClaim() {
        return certificateClaim;
    }

    public Certificates getCertificateChain() {
        return certificateChain;
    }
}
