package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Tenant organization details with extra properties (e.g. the support messages in each locale).
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "tenantOrganizationDetailsExtended")
public class TenantOrganizationDetailsExtended extends TenantOrganizationDetails {

    @Element(name = "properties", required = false)
    protected ItemList properties;

    public ItemList getProperties() {
        return properties;
    }
}
