package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * A kiosk mode profile: its name, signature and settings as items.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "kioskModeProfile")
public class KioskModeProfile extends ProfileConfigItem {

    @Element(name = "properties", required = false)
    protected ItemList properties;
    @Attribute(name = "name", required = false)
    protected String name;
    @Attribute(name = "signature", required = false)
    protected String signature;

    public ItemList getProperties() {
        return properties;
    }

    public String getName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }
}
