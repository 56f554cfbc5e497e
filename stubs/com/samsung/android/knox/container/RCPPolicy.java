package com.samsung.android.knox.container;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Stand-in for the Samsung Knox SDK's RCPPolicy on a device that has no Knox: policies are recorded in memory and read back.
public class RCPPolicy {

    private final Map<String, Object> values = new HashMap<>();

    public boolean allowMoveAppsToContainer(boolean enabled) {
        values.put("MoveAppsToContainer", enabled);
        return true;
    }

    public boolean allowMoveFilesToContainer(boolean enabled) {
        values.put("MoveFilesToContainer", enabled);
        return true;
    }

    public boolean allowMoveFilesToOwner(boolean enabled) {
        values.put("MoveFilesToOwner", enabled);
        return true;
    }

    public boolean getAllowChangeDataSyncPolicy(String category, String profile) {
        return (Boolean) values.getOrDefault("ChangeDataSyncPolicy:" + category + ":" + profile, false);
    }

    public boolean isMoveFilesToContainerAllowed() {
        return (Boolean) values.getOrDefault("MoveFilesToContainer", true);
    }

    public boolean isMoveFilesToOwnerAllowed() {
        return (Boolean) values.getOrDefault("MoveFilesToOwner", true);
    }

    public boolean setAllowChangeDataSyncPolicy(List<String> categories, String profile, boolean allow) {
        for (String category : categories) {
            values.put("ChangeDataSyncPolicy:" + category + ":" + profile, allow);
        }
        return true;
    }
}
