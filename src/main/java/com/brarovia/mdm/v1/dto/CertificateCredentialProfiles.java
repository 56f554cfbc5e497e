package com.brarovia.mdm.v1.dto;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * The certificate credential profiles assigned to the device; an empty list means none.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "certificateCredentialProfiles")
public class CertificateCredentialProfiles extends ProfileConfigItem {

    @ElementList(entry = "certificateProfile", inline = true, type = CertificateCredentialProfile.class, required = false)
    protected List<CertificateCredentialProfile> certificateProfile;

    public List<CertificateCredentialProfile> getCertificateProfile() {
        if (certificateProfile == null) {
            certificateProfile = new ArrayList<CertificateCredentialProfile>();
        }
        return certificateProfile;
    }
}
