package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Supplemental enrolment attributes sent by the server.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "supplementalEnrolmentInfo")
public class SupplementalEnrolmentInfo extends ProfileConfigItem {

    @Element(name = "attributes", required = false)
    protected ItemList attributes;

    public ItemList getAttributes() {
        return attributes;
    }
}
