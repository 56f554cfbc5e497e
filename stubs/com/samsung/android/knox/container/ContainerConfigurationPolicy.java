package com.samsung.android.knox.container;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.Signature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Stand-in for the Samsung Knox SDK's ContainerConfigurationPolicy on a device that has no Knox: the packages
// allowed to install into the container, each admin's cross-profile intent filters, and the container's
// external storage switch and the packages allowed to use external storage are kept in memory.
public class ContainerConfigurationPolicy {

    private final Set<String> installWhiteList = new HashSet<>();
    private final Map<ComponentName, List<IntentFilter>> crossProfileFilters = new HashMap<>();
    private final Set<String> externalStorageWhiteList = new LinkedHashSet<>();
    private boolean externalStorageEnabled = true;

    public boolean addPackageToInstallWhiteList(String packageName) {
        installWhiteList.add(packageName);
        return true;
    }

    public boolean resetPassword() {
        // No container password is kept here, so the reset has nothing to clear and succeeds.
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

    public boolean enableExternalStorage(boolean enable) {
        externalStorageEnabled = enable;
        return true;
    }

    public boolean isExternalStorageEnabled() {
        return externalStorageEnabled;
    }

    public List<String> getExternalStorageWhiteListPackages() {
        return new ArrayList<>(externalStorageWhiteList);
    }

    public boolean addExternalStoragePackage(String packageName, Signature[] signatures) {
        externalStorageWhiteList.add(packageName);
        return true;
    }

    public boolean removeExternalStoragePackage(String packageName) {
        return externalStorageWhiteList.remove(packageName);
    }

    public boolean clearExternalStorageWhitelist() {
        externalStorageWhiteList.clear();
        return true;
    }
}
