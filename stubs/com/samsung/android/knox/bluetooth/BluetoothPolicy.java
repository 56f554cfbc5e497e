package com.samsung.android.knox.bluetooth;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the Samsung Knox SDK's BluetoothPolicy on a device that has no Knox: policies are recorded in memory and read back.
public class BluetoothPolicy {

    private final Map<String, Object> values = new HashMap<>();

    public boolean isDiscoverableEnabled() {
        return (Boolean) values.getOrDefault("Discoverable", true);
    }

    public boolean isProfileEnabled(int value) {
        return (Boolean) values.getOrDefault("Profile" + ":" + value, true);
    }

    public boolean setDiscoverableState(boolean enabled) {
        values.put("Discoverable", enabled);
        return true;
    }

    public boolean setProfileState(boolean enabled, int value) {
        values.put("Profile" + ":" + value, enabled);
        return true;
    }
}
