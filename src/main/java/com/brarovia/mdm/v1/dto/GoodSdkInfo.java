package com.brarovia.mdm.v1.dto;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * GD SDK details reported to the server as configuration items.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "goodSdkInfo")
public class GoodSdkInfo {

    @ElementList(entry = "item", inline = true, type = ConfigItem.class, required = false)
    protected List<ConfigItem> item;

    public List<ConfigItem> getItem() {
        if (item == null) {
            item = new ArrayList<ConfigItem>();
        }
        return item;
    }
}
