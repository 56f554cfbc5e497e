package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * One email address of a user, with its type (e.g. primary).
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "emailAddress")
public class EmailAddress {

    @Text(required = false)
    protected String address;
    @Attribute(name = "type", required = false)
    protected String type;

    public String getAddress() {
        return address;
    }

    public String getType() {
        return type;
    }
}
