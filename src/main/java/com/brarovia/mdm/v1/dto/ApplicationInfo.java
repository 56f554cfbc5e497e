package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Store details of an application.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "applicationInfo")
public class ApplicationInfo {

    @Element(name = "name", required = false)
    protected String name;
    @Element(name = "vendorName", required = false)
    protected String vendorName;
    @Element(name = "vendorAddress", required = false)
    protected String vendorAddress;
    @Element(name = "description", required = false)
    protected String description;
    @Element(name = "size", required = false)
    protected long size;
    @Element(name = "icon", required = false)
    protected String icon;
    @Element(name = "version", required = false)
    protected String version;

    public String getName() {
        return name;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getVendorAddress() {
        return vendorAddress;
    }

    public String getDescription() {
        return description;
    }

    public long getSize() {
        return size;
    }

    public String getIcon() {
        return icon;
    }

    public String getVersion() {
        return version;
    }
}
