package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Sets the work profile password and locks it.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "commandSetWorkPasswordAndLock")
public class CommandSetWorkPasswordAndLock extends Command {

    @Element(name = "password", required = false)
    protected String password;
    @Element(name = "perimeterPasswordInfo", required = false)
    protected PerimeterPasswordInfo perimeterPasswordInfo;

    public String getPassword() {
        return password;
    }

    public PerimeterPasswordInfo getPerimeterPasswordInfo() {
        return perimeterPasswordInfo;
    }
}
