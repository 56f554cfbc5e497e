package com.samsung.android.knox.net.wifi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Stand-in for the Samsung Knox SDK's WifiPolicy on a device that has no Knox: the admin's Wi-Fi networks, the
// SSID black list and the user permissions are kept in memory and read back.
public class WifiPolicy {

    private final Map<String, WifiAdminProfile> networks = new LinkedHashMap<>();
    private final Set<String> ssidBlackList = new LinkedHashSet<>();
    private boolean allowUserPolicyChanges = true;
    private boolean allowUserProfiles = true;
    private boolean automaticConnection = true;

    public boolean setWifiProfile(WifiAdminProfile profile) {
        networks.put(profile.ssid, profile);
        return true;
    }

    public boolean removeNetworkConfiguration(String ssid) {
        return networks.remove(ssid) != null;
    }

    public boolean addWifiSsidsToBlackList(List<String> ssids) {
        ssidBlackList.addAll(ssids);
        return true;
    }

    public boolean clearWifiSsidsFromBlackList() {
        ssidBlackList.clear();
        return true;
    }

    public List<WifiControlInfo> getWifiSsidsFromBlackLists() {
        if (ssidBlackList.isEmpty()) {
            return Collections.emptyList();
        }
        WifiControlInfo info = new WifiControlInfo();
        info.entries = new ArrayList<>(ssidBlackList);
        return Collections.singletonList(info);
    }

    /** The black list is always kept in force here; nothing to switch. */
    public void activateWifiSsidRestriction(boolean activate) {
    }

    public boolean setAllowUserPolicyChanges(boolean allow) {
        allowUserPolicyChanges = allow;
        return true;
    }

    public boolean getAllowUserPolicyChanges() {
        return allowUserPolicyChanges;
    }

    public boolean setAllowUserProfiles(boolean allow) {
        allowUserProfiles = allow;
        return true;
    }

    public boolean getAllowUserProfiles(boolean showMessage) {
        return allowUserProfiles;
    }

    public boolean setAutomaticConnectionToWifi(boolean automatic) {
        automaticConnection = automatic;
        return true;
    }

    public boolean getAutomaticConnectionToWifi() {
        return automaticConnection;
    }
}
