package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Every element is optional, so a filter may carry any subset of the three identifiers, including
 * none. The xsi and xsd prefixes and the unprefixed default namespace are declared on the root
 * element.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "acpFilter")
public class AcpFilter {

    // No defaults are applied, so each getter returns null for any identifier the XML omits.
    @Element (required = false)
    protected String applicationId;
    @Element (required = false)
    protected String applicationVersionId;
    @Element (required = false)
    protected String vendorId;


    /**
     * Gets the value of the applicationId property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getApplicationId() {
        return applicationId;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getApplicationVersionId() {
        return applicationVersionId;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVendorId() {
        return vendorId;
    }

    /**
     * Sets the value of the applicationId property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setApplicationId(String value) {
        this.applicationId = value;
    }

    /**
     * Sets the value of the applicationVersionId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setApplicationVersionId(String value) {
        this.applicationVersionId = value;
    }

    /**
     * Sets the value of the vendorId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVendorId(String value) {
        this.vendorId = value;
    }

}
