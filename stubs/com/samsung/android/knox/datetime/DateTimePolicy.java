package com.samsung.android.knox.datetime;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the Samsung Knox SDK's DateTimePolicy on a device that has no Knox: policies are recorded in memory and read back.
public class DateTimePolicy {

    private final Map<String, Object> values = new HashMap<>();

    public boolean getAutomaticTime() {
        return (Boolean) values.getOrDefault("AutomaticTime", true);
    }

    public boolean isDateTimeChangeEnabled() {
        return (Boolean) values.getOrDefault("DateTimeChange", true);
    }

    public boolean setAutomaticTime(boolean enabled) {
        values.put("AutomaticTime", enabled);
        return true;
    }

    public boolean setDateTimeChangeEnabled(boolean enabled) {
        values.put("DateTimeChange", enabled);
        return true;
    }
}
