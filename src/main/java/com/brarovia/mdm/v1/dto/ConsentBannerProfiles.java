package com.brarovia.mdm.v1.dto;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * The consent banner profiles assigned to the device; an empty list means none.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "consentBannerProfiles")
public class ConsentBannerProfiles extends ProfileConfigItem {

    @ElementList(entry = "consentBannerProfile", inline = true, type = ConsentBannerProfile.class, required = false)
    protected List<ConsentBannerProfileBase> consentBannerProfile;

    /**
     * Never null; the lazily created list is live.
     */
    public List<ConsentBannerProfileBase> getConsentBannerProfile() {
        if (consentBannerProfile == null) {
            consentBannerProfile = new ArrayList<ConsentBannerProfileBase>();
        }
        return this.consentBannerProfile;
    }
}
