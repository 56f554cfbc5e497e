package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * A property value holding several nested item lists.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "itemListsValue")
public class ItemListsValue extends ItemValue {

    @Element(name = "value", required = false)
    protected ItemLists value;

    public ItemLists getValue() {
        return value;
    }

    public void setValue(ItemLists value) {
        this.value = value;
    }
}
