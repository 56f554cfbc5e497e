package com.brarovia.services.xml.otaoutputtomdmclient;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One configuration found by the discovery service; activationInfo is Base64 of a JSON document.
 */
@Root(name = "config")
public class ConfigType {

    @Element(name = "id", required = false)
    protected String id;
    @Element(name = "activationInfo", required = false)
    protected String activationInfo;

    public String getId() {
        return id;
    }

    public String getActivationInfo() {
        return activationInfo;
    }
}
