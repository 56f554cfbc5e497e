package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * The management agent configuration: its end points and its settings as items.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "maConfig")
public class MAConfig extends ProfileConfigItem {

    @Element(name = "endPointInfo", required = false)
    protected ServiceEndPointInfo endPointInfo;
    @Element(name = "properties", required = false)
    protected ItemList properties;

    public ServiceEndPointInfo getEndPointInfo() {
        return endPointInfo;
    }

    public ItemList getProperties() {
        return properties;
    }
}
