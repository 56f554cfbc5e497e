package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Wipes the device.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "commandDeviceWipe")
public class CommandDeviceWipe extends Command {

    @Element(name = "sdcard", required = false)
    protected Boolean sdcard;
    @Element(name = "resetProtect", required = false)
    protected Boolean resetProtect;
    @Element(name = "preserveDataPlan", required = false)
    protected Boolean preserveDataPlan;

    public Boolean isSdcard() {
        return sdcard;
    }

    public Boolean isResetProtect() {
        return resetProtect;
    }

    public Boolean isPreserveDataPlan() {
        return preserveDataPlan;
    }
}
