package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Organization information of the tenant the device belongs to.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "tenantOrganizationInfo")
public class TenantOrganizationInfo extends ProfileConfigItem {

    @Element(name = "tenantInfo", required = false)
    protected TenantOrganizationInfoBase tenantInfo;

    public TenantOrganizationInfoBase getTenantInfo() {
        return tenantInfo;
    }
}
