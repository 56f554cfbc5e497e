package com.brarovia.mdm.v1.dto;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Container for zero or more authentication domains.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "authenticationDomains")
public class AuthenticationDomains {

    // Inline list of authenticationDomain children directly under the root. With no entries the
    // field remains null until the getter is called.
    @ElementList (entry = "authenticationDomain", inline = true, type = AuthenticationDomain.class, required = false)
    protected List<AuthenticationDomain> authenticationDomain;
    @Attribute(name = "signature", required = false)
    protected String signature;

    /**
     * Gets the value of the authenticationDomain property.
     *
     * @return A list of authentication domains. Objects of the following type(s) are allowed in the list {@link AuthenticationDomain }
     */
    public List<AuthenticationDomain> getAuthenticationDomain() {
        // Never returns null, because an empty list is created on first access. The list is
        // returned live, so additions become part of the serialized output.
        if (authenticationDomain == null) {
            authenticationDomain = new ArrayList<AuthenticationDomain>();
        }
        return this.authenticationDomain;
    }

    /**
     * Sets the value of the signature property.
     *
     * @param value allowed object is
     * {@link String }
     */
    public void setSignature(String value) {
        this.signature = value;
    }

    public String getSignature() {
        return this.signature;
    }
}
