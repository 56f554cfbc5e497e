package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Whether the device complies with one rule, with the rule's reported properties.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "complianceRuleStatus")
public class ComplianceRuleStatus {

    @Element(name = "name", required = false)
    protected String name;
    @Element(name = "inCompliance", required = false)
    protected boolean inCompliance;
    @Element(name = "properties", required = false)
    protected ItemList properties;

    public void setName(String value) {
        this.name = value;
    }

    public void setInCompliance(boolean value) {
        this.inCompliance = value;
    }

    public void setProperties(ItemList value) {
        this.properties = value;
    }
}
