package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Where the device reaches the management service: the pool of management URLs.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "endPointInfo")
public class ServiceEndPointInfo {

    @Element(name = "managementURLPool", required = false)
    protected StringList managementURLPool;

    public StringList getManagementURLPool() {
        return managementURLPool;
    }
}
