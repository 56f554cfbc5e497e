package com.brarovia.mdm.v1.dto;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Container for the PIM (e-mail) profiles.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "pIMProfiles")
public class PIMProfiles extends ProfileConfigItem {

    @ElementList(entry = "profile", inline = true, type = ConfigGroup.class, required = false)
    protected List<ConfigGroup> profile;

    public List<ConfigGroup> getProfile() {
        if (profile == null) {
            profile = new ArrayList<ConfigGroup>();
        }
        return profile;
    }
}
