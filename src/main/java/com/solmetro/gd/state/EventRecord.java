package com.solmetro.gd.state;

import org.json.JSONObject;

/**
 * One analytics event as it is stored: the request type it is sent with and its JSON.
 */
public class EventRecord {
    private final String requestType;
    private final JSONObject json;

    public EventRecord(String requestType, JSONObject json) {
        this.requestType = requestType;
        this.json = json;
    }

    public String getRequestType() {
        return requestType;
    }

    public JSONObject toJson() {
        return json;
    }
}
