/*
 * Carries one log record and converts it to a Bundle, from a Bundle, and to per-property database
 * rows for LogStore. An id of 0 marks a record not yet stored; LogStore sets the real id after
 * inserting the row.
 */
package com.garrobex.ema.service.persistence;

import android.content.ContentValues;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A stored log record: id, event time, app name and string properties.
 * In a Bundle the keys "LogId", "EventTime" and "Name" hold id, event time and app name;
 * all other keys are properties.
 */
public class LogEntry {
    private int id;
    private String eventTime;
    private final String appName;
    private Map<String, String> properties;

    /**
     * Keeps the given map itself rather than a copy, so later changes to that map show through.
     */
    public LogEntry(int id, String eventTime, String appName, Map<String, String> properties) {
        this.id = id;
        this.eventTime = eventTime;
        this.appName = appName;
        this.properties = properties;
    }

    /**
     * Leaves id at 0 and event time null until setId and setEventTime are called.
     */
    public LogEntry(String appName) {
        this.appName = appName;
        properties = new HashMap<>();
    }

    /**
     * Missing reserved keys leave id 0 and an empty event time and app name. Every other key is
     * read with getString, so a non-string value is stored as a null property.
     */
    public static LogEntry fromBundle(Bundle bundle) {
        Map<String, String> properties = new HashMap<>();
        int id = 0;
        String eventTime = "";
        String appName = "";
        for (String key : bundle.keySet()) {
            switch (key) {
                case "LogId":
                    id = bundle.getInt(key);
                    break;

                case "EventTime":
                    eventTime = bundle.getString(key);
                    break;

                case "Name":
                    appName = bundle.getString(key);
                    break;

                default:
                    properties.put(key, bundle.getString(key));
                    break;
            }
        }
        return new LogEntry(id, eventTime, appName, properties);
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public void setEventTime(final String eventTime) {
        this.eventTime = eventTime;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public int getId() {
        return id;
    }

    String getEventTime() {
        return eventTime;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Builds one row per property, each tagged with the record's id, so setId must run first. Here
     * "Name" is the property name, not the app name.
     */
    List<ContentValues> toContentValues() {
        List<ContentValues> result = new ArrayList<>();
        Set<String> keys = properties.keySet();
        for (String key : keys) {
            ContentValues tmp = new ContentValues();
            tmp.put("LogId", getId());
            tmp.put("Name", key);
            tmp.put("Value", properties.get(key));
            result.add(tmp);
        }

        return result;
    }

    /**
     * Properties go in first and the reserved keys after, so a property named "LogId", "Name" or
     * "EventTime" is overwritten and will not come back through fromBundle.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> property : getProperties().entrySet()) {
            bundle.putString(property.getKey(), property.getValue());
        }
        bundle.putInt("LogId", getId());
        bundle.putString("Name", getAppName());
        bundle.putString("EventTime", getEventTime());
        return bundle;
    }

    public void setId(final int id) {
        this.id = id;
    }
}
