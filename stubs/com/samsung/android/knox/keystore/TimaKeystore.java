package com.samsung.android.knox.keystore;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the Samsung Knox SDK's TimaKeystore on a device that has no Knox: policies are recorded in memory and read back.
public class TimaKeystore {

    private final Map<String, Object> values = new HashMap<>();

    public void enableTimaKeystore(boolean enabled) {
        values.put("TimaKeystore", enabled);
    }

    public boolean isTimaKeystoreEnabled() {
        return (Boolean) values.getOrDefault("TimaKeystore", false);
    }
}
