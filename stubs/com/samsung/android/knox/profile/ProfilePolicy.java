package com.samsung.android.knox.profile;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the Samsung Knox SDK's ProfilePolicy on a device that has no Knox: policies are recorded in memory and read back.
public class ProfilePolicy {

    private final Map<String, Object> values = new HashMap<>();

    public boolean getRestriction(String string) {
        return (Boolean) values.getOrDefault("Restriction" + ":" + string, true);
    }

    public boolean setRestriction(String string, boolean enabled) {
        values.put("Restriction" + ":" + string, enabled);
        return true;
    }
}
