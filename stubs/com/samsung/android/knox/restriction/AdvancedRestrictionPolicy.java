package com.samsung.android.knox.restriction;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the Samsung Knox SDK's AdvancedRestrictionPolicy on a device that has no Knox: policies are recorded in memory and read back.
public class AdvancedRestrictionPolicy {

    private final Map<String, Object> values = new HashMap<>();

    public int getCcModeState() {
        return (Integer) values.getOrDefault("CcMode", 0);
    }

    public boolean isOdeTrustedBootVerificationEnabled() {
        return (Boolean) values.getOrDefault("OdeTrustedBootVerification", true);
    }

    public boolean setCcMode(boolean enabled) {
        values.put("CcMode", enabled);
        return true;
    }

    public boolean setOdeTrustedBootVerification(boolean enabled) {
        values.put("OdeTrustedBootVerification", enabled);
        return true;
    }
}
