package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Outcome of a command reported to the server: a code (0 on success) and a message.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "commandStatus")
public class CommandStatus {

    @Attribute(name = "code", required = false)
    protected int code;
    @Element(name = "message", required = false)
    protected String message;

    public void setCode(int value) {
        this.code = value;
    }

    public void setMessage(String value) {
        this.message = value;
    }
}
