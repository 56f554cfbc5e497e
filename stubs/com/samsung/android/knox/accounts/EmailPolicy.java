package com.samsung.android.knox.accounts;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the Samsung Knox SDK's EmailPolicy on a device that has no Knox: policies are recorded in memory and read back.
public class EmailPolicy {

    private final Map<String, Object> values = new HashMap<>();

    public boolean allowAccountAddition(boolean enabled) {
        values.put("AccountAddition", enabled);
        return true;
    }

    public boolean allowEmailSettingsChange(boolean enabled, long id) {
        values.put("EmailSettingsChange" + ":" + id, enabled);
        return true;
    }

    public boolean isAccountAdditionAllowed() {
        return (Boolean) values.getOrDefault("AccountAddition", true);
    }

    public boolean isEmailSettingsChangeAllowed(long id) {
        return (Boolean) values.getOrDefault("EmailSettingsChange" + ":" + id, true);
    }
}
