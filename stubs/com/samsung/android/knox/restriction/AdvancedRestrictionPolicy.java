package com.samsung.android.knox.restriction;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the Samsung Knox SDK's AdvancedRestrictionPolicy on a device that has no Knox: policies are recorded in memory and read back.
public class AdvancedRestrictionPolicy {

    private final Map<String, Object> values = new HashMap<>();

    public int getCCModeState() {
        return (Integer) values.getOrDefault("CCMode", 0);
    }

    public boolean isOdeTrustedBootVerificationEnabled() {
        return (Boolean) values.getOrDefault("OdeTrustedBootVerification", true);
    }

    // The state the client reads back: 4 once CC mode is on, 2 (ready to enable) once it is off.
    public boolean setCCMode(boolean enabled) {
        values.put("CCMode", enabled ? 4 : 2);
        return true;
    }

    public boolean setOdeTrustedBootVerification(boolean enabled) {
        values.put("OdeTrustedBootVerification", enabled);
        return true;
    }
}
