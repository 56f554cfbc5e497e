package com.brarovia.mdm.v1.dto;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Container for zero or more application settings instances.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "applicationSettingsList")
public class ApplicationSettingsList {

    // Inline list of applicationSettings children directly under the root. With no entries the
    // field remains null until the getter is called.
    @ElementList (entry = "applicationSettings", inline = true, type = ApplicationSettings.class, required = false)
    protected List<ApplicationSettings> applicationSettings;
    @Attribute(name = "signature", required = false)
    protected String signature;

    /**
     * Gets the value of the applicationSettings property.
     *
     * @return list of application settings. Objects of the following type(s) are allowed in the list {@link ApplicationSettings }
     */
    public List<ApplicationSettings> getApplicationSettings() {
        // Never returns null, because an empty list is created on first access. The list is
        // returned live, so additions become part of the serialized output.
        if (applicationSettings == null) {
            applicationSettings = new ArrayList<ApplicationSettings>();
        }
        return this.applicationSettings;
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
