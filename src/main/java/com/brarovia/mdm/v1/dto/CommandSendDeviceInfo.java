package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Asks the device to send the listed groups of device information, or all when none are listed.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "commandSendDeviceInfo")
public class CommandSendDeviceInfo extends Command {

    @Element(name = "infoTypes", required = false)
    protected StringList infoTypes;

    public StringList getInfoTypes() {
        return infoTypes;
    }
}
