package com.solmetro.gd.state;

import org.json.JSONObject;

/**
 * One analytics event as it is stored: its JSON. The request type it is made with is not kept.
 */
public class EventRecord {
    private final JSONObject json;

    public EventRecord(String requestType, JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }
}
