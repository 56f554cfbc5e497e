package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Contact details of the tenant's organization.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "tenantOrganizationDetails")
public class TenantOrganizationDetails extends TenantOrganizationInfoBase {

    @Element(name = "id", required = false)
    protected String id;
    @Element(name = "externalTenantId", required = false)
    protected String externalTenantId;
    @Element(name = "organizationName", required = false)
    protected String organizationName;
    @Element(name = "organizationUnit", required = false)
    protected String organizationUnit;
    @Element(name = "contactName", required = false)
    protected String contactName;
    @Element(name = "contactPhone", required = false)
    protected String contactPhone;
    @Element(name = "contactEmail", required = false)
    protected String contactEmail;
    @Element(name = "address", required = false)
    protected String address;
    @Element(name = "city", required = false)
    protected String city;
    @Element(name = "state", required = false)
    protected String state;
    @Element(name = "country", required = false)
    protected String country;
    @Element(name = "info", required = false)
    protected String info;

    public String getId() {
        return id;
    }

    public String getExternalTenantId() {
        return externalTenantId;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public String getOrganizationUnit() {
        return organizationUnit;
    }

    public String getContactName() {
        return contactName;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getInfo() {
        return info;
    }
}
