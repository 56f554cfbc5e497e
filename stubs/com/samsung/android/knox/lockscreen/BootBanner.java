package com.samsung.android.knox.lockscreen;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the Samsung Knox SDK's BootBanner on a device that has no Knox: policies are recorded in memory and read back.
public class BootBanner {

    private final Map<String, Object> values = new HashMap<>();

    public boolean enableRebootBanner(boolean enabled, String string) {
        values.put("RebootBanner" + ":" + string, enabled);
        return true;
    }
}
