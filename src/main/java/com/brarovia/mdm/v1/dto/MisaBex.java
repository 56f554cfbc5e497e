package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * The MisaBex document (the IT policy) the client retrieves during activation and with the other configuration tasks: its policy settings as items.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "misaBex", strict = false)
public class MisaBex extends ProfileConfigItem {

    @Element(name = "properties", required = false)
    protected ItemList properties;

    public ItemList getProperties() {
        return properties;
    }
}
