package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * A communication profile (Wi-Fi, VPN ...) of a service group: its settings as items, signed.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "communication")
public class Communication {

    @Element(name = "items", required = false)
    protected ItemList items;
    @Attribute(name = "groupId", required = false)
    protected String groupId;
    @Attribute(name = "signature", required = false)
    protected String signature;

    public ItemList getItems() {
        return items;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getSignature() {
        return signature;
    }
}
