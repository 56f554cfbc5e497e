package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Application Settings
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "applicationSettings")
public class ApplicationSettings {

    // groups and identity are both required. Simple rejects a document lacking either one and
    // fails to serialize an instance where either is null.
    @Element (required = true)
    protected ConfigGroupList groups;
    @Element (required = true)
    protected ApplicationIdentity identity;
    // The optional signature is an attribute on the root element, not a child element, and it is
    // null when absent.
    @Attribute(name = "signature", required = false)
    protected String signature;

    /**
     * Gets the value of the groups property.
     *
     * @return possible object is
     * {@link ConfigGroupList }
     */
    public ConfigGroupList getGroups() {
        return groups;
    }

    /**
     * Gets the value of the identity property.
     *
     * @return possible object is
     * {@link ApplicationIdentity }
     */
    public ApplicationIdentity getIdentity() {
        return identity;
    }

    /**
     * Sets the value of the groups property.
     *
     * @param value allowed object is
     *              {@link ConfigGroupList }
     */
    public void setGroups(ConfigGroupList value) {
        // There is no check here, so a null value set now fails only later, when the object is
        // serialized.
        this.groups = value;
    }

    /**
     * Sets the value of the identity property.
     *
     * @param value allowed object is
     *              {@link ApplicationIdentity }
     */
    public void setIdentity(ApplicationIdentity value) {
        this.identity = value;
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
