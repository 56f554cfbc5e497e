package com.garrobex.ema.service.persistence;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * An event of one type (e.g. "security") kept in the local event store until it is reported to
 * the server: its values and the time it happened.
 */
public class EventDataItem {
    private final String type;
    private Map<String, String> data = new HashMap<>();
    private String eventTime;

    public EventDataItem(String type) {
        this.type = type;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    /**
     * One string extra per value, plus the event's type and time.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        bundle.putString("type", type);
        bundle.putString("eventTime", eventTime);
        return bundle;
    }
}
