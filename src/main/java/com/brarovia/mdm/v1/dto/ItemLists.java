package com.brarovia.mdm.v1.dto;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Container for zero or more item lists.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "itemLists")
public class ItemLists {

    @ElementList(entry = "items", inline = true, type = ItemList.class, required = false)
    protected List<ItemList> items;

    public List<ItemList> getItems() {
        if (items == null) {
            items = new ArrayList<ItemList>();
        }
        return items;
    }
}
