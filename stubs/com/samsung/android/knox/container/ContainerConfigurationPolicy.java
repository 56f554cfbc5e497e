package com.samsung.android.knox.container;

import android.content.ComponentName;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Stand-in for the Samsung Knox SDK's ContainerConfigurationPolicy on a device that has no Knox: the packages
// allowed to install into the container and each admin's cross-profile intent filters are kept in memory.
public class ContainerConfigurationPolicy {

    private final Set<String> installWhiteList = new HashSet<>();
    private final Map<ComponentName, List<IntentFilter>> crossProfileFilters = new HashMap<>();

    public boolean addPackageToInstallWhiteList(String packageName) {
        installWhiteList.add(packageName);
        return true;
    }

    public boolean clearCrossProfileIntentFilters(ComponentName admin) {
        crossProfileFilters.remove(admin);
        return true;
    }

    public boolean addCrossProfileIntentFilter(ComponentName admin, IntentFilter filter, int flags) {
        List<IntentFilter> filters = crossProfileFilters.get(admin);
        if (filters == null) {
            filters = new ArrayList<>();
            crossProfileFilters.put(admin, filters);
        }
        filters.add(filter);
        return true;
    }
}
