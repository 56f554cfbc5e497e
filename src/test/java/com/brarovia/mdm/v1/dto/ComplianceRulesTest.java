package com.brarovia.mdm.v1.dto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

import java.io.StringWriter;

public class ComplianceRulesTest {

    @Test
    public void ruleStatusIsWrittenForTheServer() throws Exception {
        ComplianceRuleStatuses statuses = new ComplianceRuleStatuses();
        ComplianceRuleStatus status = new ComplianceRuleStatus();
        status.setName("Password");
        status.setInCompliance(false);
        statuses.getComplianceRuleStatus().add(status);
        StringWriter out = new StringWriter();
        new Persister().write(statuses, out);

        String xml = out.toString();
        assertEquals(true, xml.contains("<name>Password</name>"));
        assertEquals(true, xml.contains("<inCompliance>false</inCompliance>"));
    }
}
