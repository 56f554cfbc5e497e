package com.brarovia.mdm.v1.dto;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * The email addresses of a user identity.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "emailAddressList")
public class EmailAddressList {

    @ElementList(entry = "emailAddress", inline = true, type = EmailAddress.class, required = false)
    protected List<EmailAddress> emailAddress;

    /**
     * Never null; the lazily created list is live.
     */
    public List<EmailAddress> getEmailAddress() {
        if (emailAddress == null) {
            emailAddress = new ArrayList<EmailAddress>();
        }
        return this.emailAddress;
    }
}
