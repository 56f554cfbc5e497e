package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * The application catalog the server sends: catalog entries, per-application settings and application control
 * policies, each optional.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "applications")
public class Applications extends ProfileConfigItem {

    @Element(name = "catalog", required = false)
    protected CatalogList catalog;
    @Element(name = "applicationsSettings", required = false)
    protected ApplicationSettingsList applicationsSettings;
    @Element(name = "applicationControlPolicies", required = false)
    protected ApplicationControlPolicies applicationControlPolicies;

    public CatalogList getCatalog() {
        return catalog;
    }

    public ApplicationSettingsList getApplicationsSettings() {
        return applicationsSettings;
    }

    public ApplicationControlPolicies getApplicationControlPolicies() {
        return applicationControlPolicies;
    }
}
