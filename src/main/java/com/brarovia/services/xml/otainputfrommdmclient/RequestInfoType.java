package com.brarovia.services.xml.otainputfrommdmclient;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Discovery request of the MDM client: who asks (user and device) for the activation configuration.
 */
@Root(name = "requestInfo")
public class RequestInfoType {

    @Element(name = "userId", required = false)
    protected String userId;
    @Element(name = "deviceId", required = false)
    protected String deviceId;
    @Element(name = "manufacturer", required = false)
    protected String manufacturer;
    @Element(name = "deviceType", required = false)
    protected String deviceType;
    @Element(name = "deviceModel", required = false)
    protected String deviceModel;
    @Element(name = "osVersion", required = false)
    protected String osVersion;
    @Element(name = "osFamily", required = false)
    protected String osFamily;
    @Element(name = "clientVersion", required = false)
    protected String clientVersion;

    public void setUserId(String value) {
        this.userId = value;
    }

    public void setDeviceId(String value) {
        this.deviceId = value;
    }

    public void setManufacturer(String value) {
        this.manufacturer = value;
    }

    public void setDeviceType(String value) {
        this.deviceType = value;
    }

    public void setDeviceModel(String value) {
        this.deviceModel = value;
    }

    public void setOsVersion(String value) {
        this.osVersion = value;
    }

    public void setOsFamily(String value) {
        this.osFamily = value;
    }

    public void setClientVersion(String value) {
        this.clientVersion = value;
    }
}
