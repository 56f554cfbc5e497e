package com.brarovia.mdm.v1.dto;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Container for zero or more application control policies.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "applicationControlPolicies")
public class ApplicationControlPolicies {

    // Inline list, so each policy is an applicationControlPolicy child directly under the root
    // with no wrapper element. With no entries the field stays null.
    @ElementList (entry = "applicationControlPolicy", inline = true, type = ApplicationControlPolicy.class, required = false)
    protected List<ApplicationControlPolicy> applicationControlPolicy;
    @Attribute(name = "signature", required = false)
    protected String signature;

    /**
     * Gets the value of the applicationControlPolicy property.
     *
     * @return a list of application control policies. Objects of the following type(s) are allowed in the list {@link ApplicationControlPolicy }
     */
    public List<ApplicationControlPolicy> getApplicationControlPolicy() {
        // Creates an empty list on first access, so callers never see null. The returned list is
        // live, and adding to it changes what is serialized.
        if (applicationControlPolicy == null) {
            applicationControlPolicy = new ArrayList<ApplicationControlPolicy>();
        }
        return this.applicationControlPolicy;
    }

    /**
     * Sets the value of the signature property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSignature(String value) {
        this.signature = value;
    }

    public String getSignature() {
        return this.signature;
    }
}
