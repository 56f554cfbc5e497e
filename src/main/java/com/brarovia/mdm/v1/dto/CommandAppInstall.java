package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Asks the device to install one application version.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "commandAppInstall")
public class CommandAppInstall extends Command {

    @Element(name = "applicationVersionId", required = false)
    protected String applicationVersionId;

    public String getApplicationVersionId() {
        return applicationVersionId;
    }
}
