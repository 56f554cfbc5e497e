package com.brarovia.mdm.v1.dto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

import java.io.StringWriter;

public class ComplianceRulesTest {

    @Test
    public void rulesAreReadWithTheirActionKind() throws Exception {
        String xml = "<complianceRules>"
                + "<complianceRule><name>Password</name><signature>s1</signature><count>3</count><interval>15</interval>"
                + "<quarantineComplianceAction/></complianceRule>"
                + "<complianceRule><name>InsecureWifi</name><fullWipeComplianceAction/></complianceRule>"
                + "</complianceRules>";
        ComplianceRules rules = new Persister().read(ComplianceRules.class, xml);

        ComplianceRule password = rules.getComplianceRule().get(0);
        assertEquals("Password", password.getName());
        assertEquals(3, password.getCount());
        assertEquals(15, password.getInterval());
        assertEquals("QuarantineComplianceAction", password.getComplianceAction().getClass().getSimpleName());
        assertEquals("FullWipeComplianceAction", rules.getComplianceRule().get(1).getComplianceAction().getClass().getSimpleName());
    }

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
