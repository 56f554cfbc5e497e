package com.brarovia.mdm.v1.dto;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Container for zero or more application information instances.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "applicationInfoList")
public class ApplicationInfoList {

    // Inline list of applicationInfo children placed directly under the root. With no entries the
    // field remains null until the getter is called.
    @ElementList (entry = "applicationInfo", inline = true, type = ApplicationInfo.class, required = false)
    protected List<ApplicationInfo> applicationInfo;
    @Attribute(name = "signature", required = false)
    protected String signature;

    /**
     * Gets the value of the applicationInfo property.
     *
     * @return a list of application information elements Objects of the following type(s) are allowed in the list {@link ApplicationInfo }
     */
    public List<ApplicationInfo> getApplicationInfo() {
        // Never returns null, because an empty list is created on first access. The list is
        // returned live, so additions become part of the serialized output.
        if (this.applicationInfo == null) {
            this.applicationInfo = new ArrayList<ApplicationInfo>();
        }
        return this.applicationInfo;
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
