package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Application notification delivered as a server push.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "appNotification")
public class AppNotification
        extends ServerPush {

    // All five elements are required. Simple rejects a document that lacks any of them, and
    // serializing an instance fails while any of them is still null.
    @Element (required = true)
    protected String action;
    // cipher and data are carried as plain strings that nothing in this class decodes or decrypts.
    // Callers interpret data using cipher and mimetype.
    @Element (required = true)
    protected String cipher;
    @Element (required = true)
    protected String data;
    @Element (required = true)
    protected String mimetype;
    @Element (required = true)
    protected String targetId;

    /**
     * Gets the value of the action property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getAction() {
        return action;
    }

    /**
     * Gets the value of the cipher property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCipher() {
        return cipher;
    }

    /**
     * Gets the value of the data property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getData() {
        return data;
    }

    /**
     * Gets the value of the mimetype property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getMimetype() {
        return mimetype;
    }

    /**
     * Gets the value of the targetId property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getTargetId() {
        return targetId;
    }

    /**
     * Sets the value of the action property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setAction(String value) {
        // Setters accept null without checks, so the required rule is enforced only when Simple
        // reads or writes the object.
        this.action = value;
    }

    /**
     * Sets the value of the cipher property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCipher(String value) {
        this.cipher = value;
    }

    /**
     * Sets the value of the data property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setData(String value) {
        this.data = value;
    }

    /**
     * Sets the value of the mimetype property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setMimetype(String value) {
        this.mimetype = value;
    }

    /**
     * Sets the value of the targetId property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setTargetId(String value) {
        this.targetId = value;
    }

}
