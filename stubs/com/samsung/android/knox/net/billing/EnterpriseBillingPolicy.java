package com.samsung.android.knox.net.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Stand-in for the Samsung Knox SDK's EnterpriseBillingPolicy on a device that has no Knox: billing profiles and the
// apps and VPNs bound to each are kept in memory for the device, shared by every policy object.
public class EnterpriseBillingPolicy {

    private static final Map<String, EnterpriseBillingProfile> profiles = new LinkedHashMap<>();
    private static final Map<String, Set<String>> apps = new HashMap<>();
    private static final Map<String, Set<String>> vpns = new HashMap<>();

    public boolean createProfile(EnterpriseBillingProfile profile) {
        if (profiles.containsKey(profile.getProfileName())) {
            return false;
        }
        profiles.put(profile.getProfileName(), profile);
        return true;
    }

    public boolean updateProfile(EnterpriseBillingProfile profile) {
        if (!profiles.containsKey(profile.getProfileName())) {
            return false;
        }
        profiles.put(profile.getProfileName(), profile);
        return true;
    }

    public List<String> getAvailableProfiles() {
        return new ArrayList<>(profiles.keySet());
    }

    public boolean activateProfile(String profileName, boolean active) {
        if (!profiles.containsKey(profileName)) {
            return false;
        }
        return true;
    }

    public boolean bindAppsToProfile(String profileName, List<String> packages) {
        if (!profiles.containsKey(profileName)) {
            return false;
        }
        bound(apps, profileName).addAll(packages);
        return true;
    }

    public boolean unbindAppsFromProfile(String profileName, List<String> packages) {
        return bound(apps, profileName).removeAll(packages);
    }

    public boolean bindVpnToProfile(String profileName, String vpnProfile, String vpnPackage) {
        if (!profiles.containsKey(profileName)) {
            return false;
        }
        bound(vpns, profileName).add(vpnPackage + ":" + vpnProfile);
        return true;
    }

    public boolean unbindVpnFromProfile(String profileName, String vpnProfile) {
        return bound(vpns, profileName).removeIf(entry -> entry.endsWith(":" + vpnProfile));
    }

    private static Set<String> bound(Map<String, Set<String>> bindings, String profileName) {
        Set<String> set = bindings.get(profileName);
        if (set == null) {
            set = new HashSet<>();
            bindings.put(profileName, set);
        }
        return set;
    }
}
