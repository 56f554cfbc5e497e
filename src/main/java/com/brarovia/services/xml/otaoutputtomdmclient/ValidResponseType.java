package com.brarovia.services.xml.otaoutputtomdmclient;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The configurations the discovery service found for the request.
 */
@Root(name = "validResponse")
public class ValidResponseType {

    @ElementList(entry = "config", inline = true, type = ConfigType.class, required = false)
    protected List<ConfigType> config;

    public List<ConfigType> getConfig() {
        if (config == null) {
            config = new ArrayList<ConfigType>();
        }
        return this.config;
    }
}
