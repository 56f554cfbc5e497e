package com.samsung.android.knox.multiuser;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the Samsung Knox SDK's MultiUserManager on a device that has no Knox: policies are recorded in memory and read back.
public class MultiUserManager {

    private final Map<String, Object> values = new HashMap<>();

    public boolean allowMultipleUsers(boolean enabled) {
        values.put("MultipleUsers", enabled);
        return true;
    }

    public boolean multipleUsersAllowed() {
        return (Boolean) values.getOrDefault("MultipleUsers", true);
    }

    public boolean multipleUsersSupported() {
        return true;
    }
}
