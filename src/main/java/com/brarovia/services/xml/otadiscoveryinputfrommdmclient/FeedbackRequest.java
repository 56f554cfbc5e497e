package com.brarovia.services.xml.otadiscoveryinputfrommdmclient;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Feedback of the MDM client to the discovery service: the device and the status of each config it used.
 */
@Root(name = "feedbackRequest")
public class FeedbackRequest {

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
    @ElementList(entry = "config", inline = true, type = Config.class, required = false)
    protected List<Config> config;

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

    /**
     * Never null; the list is live, entries added to it are serialized.
     */
    public List<Config> getConfig() {
        if (config == null) {
            config = new ArrayList<Config>();
        }
        return this.config;
    }
}
