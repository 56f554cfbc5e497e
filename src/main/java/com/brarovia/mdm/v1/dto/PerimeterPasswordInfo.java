package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * How the password in a set-password command was derived.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "perimeterPasswordInfo")
public class PerimeterPasswordInfo {

    @Element(name = "pkdfValue", required = false)
    protected String pkdfValue;

    public String getPkdfValue() {
        return pkdfValue;
    }
}
