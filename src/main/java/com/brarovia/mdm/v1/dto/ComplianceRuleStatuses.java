package com.brarovia.mdm.v1.dto;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Container for the compliance rule statuses reported to the server.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "complianceRuleStatuses")
public class ComplianceRuleStatuses {

    @ElementList(entry = "complianceRuleStatus", inline = true, type = ComplianceRuleStatus.class, required = false)
    protected List<ComplianceRuleStatus> complianceRuleStatus;

    public List<ComplianceRuleStatus> getComplianceRuleStatus() {
        if (complianceRuleStatus == null) {
            complianceRuleStatus = new ArrayList<ComplianceRuleStatus>();
        }
        return complianceRuleStatus;
    }
}
