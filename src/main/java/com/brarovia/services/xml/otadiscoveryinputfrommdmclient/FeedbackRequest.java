package com.brarovia.services.xml.otadiscoveryinputfrommdmclient;

import java.util.ArrayList;
import java.util.List;

import com.brarovia.services.xml.otainputfrommdmclient.RequestInfoType;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Feedback of the MDM client to the discovery service: the device and the status of each config it used.
 */
@Root(name = "feedbackRequest")
public class FeedbackRequest extends RequestInfoType {

    @ElementList(entry = "config", inline = true, type = Config.class, required = false)
    protected List<Config> config;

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
