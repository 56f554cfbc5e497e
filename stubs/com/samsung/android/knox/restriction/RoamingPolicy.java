package com.samsung.android.knox.restriction;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the Samsung Knox SDK's RoamingPolicy on a device that has no Knox: policies are recorded in memory and read back.
public class RoamingPolicy {

    private final Map<String, Object> values = new HashMap<>();

    public boolean isRoamingDataEnabled() {
        return (Boolean) values.getOrDefault("RoamingData", true);
    }

    public boolean isRoamingPushEnabled() {
        return (Boolean) values.getOrDefault("RoamingPush", true);
    }

    public boolean isRoamingSyncEnabled() {
        return (Boolean) values.getOrDefault("RoamingSync", true);
    }

    public boolean isRoamingVoiceCallsEnabled() {
        return (Boolean) values.getOrDefault("RoamingVoiceCalls", true);
    }

    public void setRoamingData(boolean enabled) {
        values.put("RoamingData", enabled);
    }

    public void setRoamingPush(boolean enabled) {
        values.put("RoamingPush", enabled);
    }

    public void setRoamingSync(boolean enabled) {
        values.put("RoamingSync", enabled);
    }

    public void setRoamingVoiceCalls(boolean enabled) {
        values.put("RoamingVoiceCalls", enabled);
    }
}
