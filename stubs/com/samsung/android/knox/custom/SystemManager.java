package com.samsung.android.knox.custom;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the Samsung Knox SDK's SystemManager on a device that has no Knox: policies are recorded in memory and read back.
public class SystemManager {

    private final Map<String, Object> values = new HashMap<>();

    public int getScreenTimeout() {
        return (Integer) values.getOrDefault("ScreenTimeout", 0);
    }

    public void setScreenTimeout(int value) {
        values.put("ScreenTimeout", value);
    }
}
