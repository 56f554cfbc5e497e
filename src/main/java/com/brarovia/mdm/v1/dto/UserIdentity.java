package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * The identity of the enrolled user.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "userIdentity")
public class UserIdentity extends ProfileConfigItem {

    @Element(name = "email", required = false)
    protected EmailAddressList email;
    @Element(name = "externalId", required = false)
    protected String externalId;
    @Element(name = "internalId", required = false)
    protected String internalId;
    @Element(name = "besPerimeterId", required = false)
    protected String besPerimeterId;
    @Element(name = "enterpriseEcoId", required = false)
    protected String enterpriseEcoId;
    @Element(name = "firstName", required = false)
    protected String firstName;
    @Element(name = "lastName", required = false)
    protected String lastName;
    @Element(name = "distinguishedName", required = false)
    protected String distinguishedName;
    @Element(name = "displayName", required = false)
    protected String displayName;
    @Element(name = "organizationId", required = false)
    protected String organizationId;
    @Element(name = "tenantId", required = false)
    protected String tenantId;
    @Element(name = "pin", required = false)
    protected String pin;
    @Element(name = "cryptoHash", required = false)
    protected String cryptoHash;

    public EmailAddressList getEmail() {
        return email;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getInternalId() {
        return internalId;
    }

    public String getBesPerimeterId() {
        return besPerimeterId;
    }

    public String getEnterpriseEcoId() {
        return enterpriseEcoId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getPin() {
        return pin;
    }

    public String getCryptoHash() {
        return cryptoHash;
    }
}
