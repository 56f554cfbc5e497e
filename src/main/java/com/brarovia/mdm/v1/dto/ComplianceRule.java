package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * One compliance rule sent by the server: its name and signature, how many prompts at which interval
 * come before the action, the action, and the rule's data items.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "complianceRule")
public class ComplianceRule {

    @Element(name = "name", required = false)
    protected String name;
    @Element(name = "signature", required = false)
    protected String signature;
    @Element(name = "count", required = false)
    protected long count;
    @Element(name = "interval", required = false)
    protected long interval;
    @ElementUnion({@Element(name = "quarantineComplianceAction", type = QuarantineComplianceAction.class, required = false), @Element(name = "fullWipeComplianceAction", type = FullWipeComplianceAction.class, required = false), @Element(name = "entWipeComplianceAction", type = EntWipeComplianceAction.class, required = false)})
    protected ComplianceAction complianceAction;
    @Element(name = "data", required = false)
    protected ItemList data;

    public String getName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }

    public long getCount() {
        return count;
    }

    public long getInterval() {
        return interval;
    }

    public ComplianceAction getComplianceAction() {
        return complianceAction;
    }

    public ItemList getData() {
        return data;
    }
}
