package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * applicationVersionId, publishingDate and uri are required, so an entry missing any of them is
 * rejected when read and fails when written. Only properties may be omitted.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "catalogInfo")
public class CatalogInfo {

    @Element (required = true)
    protected String applicationVersionId;
    // properties is an optional nested ItemList, and the getter returns null when it is absent.
    @Element (required = false)
    protected ItemList properties;
    // publishingDate and uri are plain strings. This class never parses the date or validates the
    // URI.
    @Element (required = true)
    protected String publishingDate;
    @Element (required = true)
    protected String uri;

    /**
     * Gets the value of the applicationVersionId property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getApplicationVersionId() {
        return applicationVersionId;
    }

    /**
     * Gets the value of the properties property.
     *
     * @return possible object is
     * {@link ItemList }
     */
    public ItemList getProperties() {
        // May be null, so check before reading entries.
        return properties;
    }

    /**
     * Gets the value of the publishingDate property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getPublishingDate() {
        return publishingDate;
    }

    /**
     * Gets the value of the uri property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getUri() {
        return uri;
    }

    /**
     * Sets the value of the applicationVersionId property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setApplicationVersionId(String value) {
        this.applicationVersionId = value;
    }

    /**
     * Sets the value of the properties property.
     *
     * @param value allowed object is
     *              {@link ItemList }
     */
    public void setProperties(ItemList value) {
        this.properties = value;
    }

    /**
     * Sets the value of the publishingDate property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPublishingDate(String value) {
        this.publishingDate = value;
    }

    /**
     * Sets the value of the uri property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setUri(String value) {
        this.uri = value;
    }

}
