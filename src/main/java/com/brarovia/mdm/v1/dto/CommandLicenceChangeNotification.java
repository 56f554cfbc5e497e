package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Tells the device that its licence keys changed.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "commandLicenceChangeNotification")
public class CommandLicenceChangeNotification extends Command {

    @Element(name = "elmKeyId", required = false)
    protected String elmKeyId;
    @Element(name = "klmKeyId", required = false)
    protected String klmKeyId;

    public String getElmKeyId() {
        return elmKeyId;
    }

    public String getKlmKeyId() {
        return klmKeyId;
    }
}
