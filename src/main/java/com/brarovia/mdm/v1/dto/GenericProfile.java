package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * A named profile with its configuration properties.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "genericProfile")
public class GenericProfile {

    @Attribute(name = "name", required = false)
    protected String name;
    @Attribute(name = "signature", required = false)
    protected String signature;
    @Element(name = "properties", required = false)
    protected ItemList properties;

    public String getName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }

    public ItemList getProperties() {
        return properties;
    }
}
