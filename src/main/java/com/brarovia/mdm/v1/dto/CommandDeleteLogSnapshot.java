package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Asks the device to delete the log snapshot with the given id.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "commandDeleteLogSnapshot")
public class CommandDeleteLogSnapshot extends Command {

    @Element(name = "logId", required = false)
    protected String logId;

    public String getLogId() {
        return logId;
    }
}
