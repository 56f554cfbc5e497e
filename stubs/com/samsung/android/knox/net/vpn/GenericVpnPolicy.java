package com.samsung.android.knox.net.vpn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Stand-in for the Samsung Knox SDK's GenericVpnPolicy on a device that has no Knox: the VPN profiles (as the
// JSON they were created from), their activation, mode and the packages routed through each are kept in memory.
// Results follow Knox: 0 for success, -1 for a profile that does not exist.
public class GenericVpnPolicy {

    private static final int SUCCESS = 0;
    private static final int ERROR_NO_PROFILE = -1;
    private static final String ALL_PACKAGES = "*";

    private final List<String> profiles = new ArrayList<>();
    private final Map<String, Boolean> active = new HashMap<>();
    private final Map<String, Set<String>> packages = new HashMap<>();

    public int createVpnProfile(String profileJson) {
        profiles.add(profileJson);
        return SUCCESS;
    }

    /** The JSON of the profile that names the given profile, or null. */
    public String getVpnProfile(String profileName) {
        for (String profile : profiles) {
            if (profile.contains("\"" + profileName + "\"")) {
                return profile;
            }
        }
        return null;
    }

    public int removeVpnProfile(String profileName) {
        String profile = getVpnProfile(profileName);
        if (profile == null) {
            return ERROR_NO_PROFILE;
        }
        profiles.remove(profile);
        active.remove(profileName);
        packages.remove(profileName);
        return SUCCESS;
    }

    public int activateVpnProfile(String profileName, boolean enable) {
        if (getVpnProfile(profileName) == null) {
            return ERROR_NO_PROFILE;
        }
        active.put(profileName, enable);
        return SUCCESS;
    }

    /** 1 while the profile is active, 0 otherwise. */
    public int getState(String profileName) {
        return active.getOrDefault(profileName, false) ? 1 : 0;
    }

    public int setVpnModeOfOperation(String profileName, int mode) {
        return getVpnProfile(profileName) == null ? ERROR_NO_PROFILE : SUCCESS;
    }

    public boolean setAutoRetryOnConnectionError(String profileName, boolean enable) {
        return getVpnProfile(profileName) != null;
    }

    public int addPackagesToVpn(String[] packageNames, String profileName) {
        packagesOf(profileName).addAll(Arrays.asList(packageNames));
        return SUCCESS;
    }

    public int removePackagesFromVpn(String[] packageNames, String profileName) {
        packagesOf(profileName).removeAll(Arrays.asList(packageNames));
        return SUCCESS;
    }

    public int addAllPackagesToVpn(String profileName) {
        packagesOf(profileName).add(ALL_PACKAGES);
        return SUCCESS;
    }

    public int removeAllPackagesFromVpn(String profileName) {
        packagesOf(profileName).clear();
        return SUCCESS;
    }

    public int addContainerPackagesToVpn(int containerId, String[] packageNames, String profileName) {
        for (String packageName : packageNames) {
            packagesOf(profileName).add(containerId + ":" + packageName);
        }
        return SUCCESS;
    }

    public int removeContainerPackagesFromVpn(int containerId, String[] packageNames, String profileName) {
        for (String packageName : packageNames) {
            packagesOf(profileName).remove(containerId + ":" + packageName);
        }
        return SUCCESS;
    }

    public int addAllContainerPackagesToVpn(int containerId, String profileName) {
        packagesOf(profileName).add(containerId + ":" + ALL_PACKAGES);
        return SUCCESS;
    }

    public int removeAllContainerPackagesFromVpn(int containerId, String profileName) {
        packagesOf(profileName).removeIf(entry -> entry.startsWith(containerId + ":"));
        return SUCCESS;
    }

    private Set<String> packagesOf(String profileName) {
        Set<String> set = packages.get(profileName);
        if (set == null) {
            set = new HashSet<>();
            packages.put(profileName, set);
        }
        return set;
    }
}
