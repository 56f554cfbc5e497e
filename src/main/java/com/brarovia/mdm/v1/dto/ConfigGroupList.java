package com.brarovia.mdm.v1.dto;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Container for zero or more configuration groups.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "configGroupList")
public class ConfigGroupList {

    @ElementList(entry = "group", inline = true, type = ConfigGroup.class, required = false)
    protected List<ConfigGroup> group;

    /**
     * Never null; the list is live, so additions become part of the serialized output.
     */
    public List<ConfigGroup> getGroup() {
        if (group == null) {
            group = new ArrayList<ConfigGroup>();
        }
        return group;
    }
}
