package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * How the applications a filter selects are handled.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "applicationControlPolicy")
public class ApplicationControlPolicy {

    @Element(name = "filter", required = false)
    protected AcpFilter filter;
    @Element(name = "disposition", required = false)
    protected Disposition disposition;

    public AcpFilter getFilter() {
        return filter;
    }

    public Disposition getDisposition() {
        return disposition;
    }

    /**
     * How a policy treats the applications it selects; value() is the text the server and the app profiles use.
     */
    public enum Disposition {
        MANDATORY("MANDATORY"),
        OPTIONAL("OPTIONAL");

        private final String value;

        Disposition(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }
}
