package com.brarovia.mdm.v1.dto;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Container for the compliance rules the server assigns to the device.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "complianceRules")
public class ComplianceRules extends ProfileConfigItem {

    @ElementList(entry = "complianceRule", inline = true, type = ComplianceRule.class, required = false)
    protected List<ComplianceRule> complianceRule;

    public List<ComplianceRule> getComplianceRule() {
        if (complianceRule == null) {
            complianceRule = new ArrayList<ComplianceRule>();
        }
        return complianceRule;
    }
}
