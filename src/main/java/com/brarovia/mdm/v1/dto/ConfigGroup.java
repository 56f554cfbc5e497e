package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * A named group of configuration items, such as one e-mail profile.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "configGroup")
public class ConfigGroup {

    @Attribute(name = "groupId", required = false)
    protected String groupId;
    @Attribute(name = "signature", required = false)
    protected String signature;
    @Element(name = "items", required = false)
    protected ItemList items;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String value) {
        this.groupId = value;
    }

    public String getSignature() {
        return signature;
    }

    public ItemList getItems() {
        return items;
    }

    public void setItems(ItemList value) {
        this.items = value;
    }
}
