package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * A consent banner (organization notice): its message in each locale.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "consentBannerProfile")
public class ConsentBannerProfile extends ConsentBannerProfileBase {

    @Element(name = "messages", required = false)
    protected L10NMessages messages;

    public L10NMessages getMessages() {
        return messages;
    }
}
