package com.brarovia.mdm.v1.dto;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * The CA (SCEP) profiles assigned to the device, each a group of configuration items.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "caProfiles")
public class CaProfiles extends ProfileConfigItem {

    @ElementList(entry = "caProfile", inline = true, type = ConfigGroup.class, required = false)
    protected List<ConfigGroup> caProfile;

    public List<ConfigGroup> getCaProfile() {
        if (caProfile == null) {
            caProfile = new ArrayList<ConfigGroup>();
        }
        return caProfile;
    }
}
