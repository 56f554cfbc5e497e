package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Removes the device from management, with a message for the user as properties.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "commandDeviceUnmanageWithText")
public class CommandDeviceUnmanageWithText extends Command {

    @Element(name = "properties", required = false)
    protected ItemList properties;

    public ItemList getProperties() {
        return properties;
    }
}
