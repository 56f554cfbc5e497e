package com.brarovia.mdm.v1.dto;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Generic profiles (APN, certificate usage) of one kind, under a profiles element.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "genericProfiles")
public class GenericProfiles extends ProfileConfigItem {

    @Element(name = "profiles", required = false)
    protected Profiles profiles;

    public Profiles getProfiles() {
        return profiles;
    }

    public static class Profiles {

        @ElementList(entry = "profile", inline = true, type = GenericProfile.class, required = false)
        protected List<GenericProfile> profile;

        public List<GenericProfile> getProfile() {
            if (profile == null) {
                profile = new ArrayList<GenericProfile>();
            }
            return profile;
        }
    }
}
