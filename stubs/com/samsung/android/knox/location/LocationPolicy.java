package com.samsung.android.knox.location;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the Samsung Knox SDK's LocationPolicy on a device that has no Knox: policies are recorded in memory and read back.
public class LocationPolicy {

    private final Map<String, Object> values = new HashMap<>();

    public boolean getLocationProviderState(String string) {
        return (Boolean) values.getOrDefault("LocationProvider" + ":" + string, true);
    }

    public boolean isGPSOn() {
        return (Boolean) values.getOrDefault("GPS", true);
    }

    public boolean setLocationProviderState(String string, boolean enabled) {
        values.put("LocationProvider" + ":" + string, enabled);
        return true;
    }

    public boolean startGPS(boolean enabled) {
        values.put("GPS", enabled);
        return true;
    }
}
