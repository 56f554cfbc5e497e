/*
 * Adapts one WifiPolicy for profile provisioning, automatic connection, user profile and
 * policy-change permissions, and an SSID block list. Most methods log and delegate directly.
 * Adding to the block list also switches on the SSID restriction, and reading the block list
 * flattens the per-entry lists the policy returns into one list of SSIDs.
 */
package app.knox.policy;

import com.samsung.android.knox.net.wifi.WifiAdminProfile;
import com.samsung.android.knox.net.wifi.WifiControlInfo;
import com.samsung.android.knox.net.wifi.WifiPolicy;

import java.util.ArrayList;
import java.util.List;

public class WifiPolicyAdapter extends KnoxPolicyWrapper {

    private final WifiPolicy policy;

    public WifiPolicyAdapter(WifiPolicy policy) {
        this.policy = policy;
    }


    public boolean getAutomaticConnectionToWifi() {
        logCall("getAutomaticConnectionToWifi()");
        return policy.getAutomaticConnectionToWifi();
    }

    /**
     * default_value is logged and then passed to the policy unchanged; this adapter applies no
     * default of its own.
     */
    public boolean getAllowUserProfiles(boolean default_value) {
        logCall("getAllowUserProfiles. " + default_value);
        return policy.getAllowUserProfiles(default_value);
    }

    public boolean setWifiProfile(WifiAdminProfile wifiProfile) {
        logCall("setWifiProfile. " + wifiProfile);
        return policy.setWifiProfile(wifiProfile);
    }

    public boolean setAutomaticConnectionToWifi(boolean isAutomatic) {
        logCall("setAutomaticConnectionToWifi. " + isAutomatic);
        return policy.setAutomaticConnectionToWifi(isAutomatic);
    }

    public boolean getAllowUserPolicyChanges() {
        logCall("getAllowUserPolicyChanges()");
        return policy.getAllowUserPolicyChanges();
    }

    public boolean clearWifiSsidsFromBlackList() {
        logCall("clearWifiSsidsFromBlackList()");
        return policy.clearWifiSsidsFromBlackList();
    }

    public boolean setAllowUserProfiles(boolean allow) {
        logCall("setAllowUserProfiles. " + allow);
        return policy.setAllowUserProfiles(allow);
    }

    public boolean setAllowUserPolicyChanges(boolean allow) {
        logCall("setAllowUserPolicyChanges. " + allow);
        return policy.setAllowUserPolicyChanges(allow);
    }

    public boolean addWifiSsidsToBlackList(List<String> wifiSsidList) {
        logCall("addWifiSsidsToBlackList. " + wifiSsidList);
        // The add result decides both whether activation runs and what is returned. If adding
        // fails, the restriction is left as it was.
        final boolean added = policy.addWifiSsidsToBlackList(wifiSsidList);
        // the blacklist only takes effect once the SSID restriction is active
        if (added)
            policy.activateWifiSsidRestriction(true);
        // The result of activateWifiSsidRestriction is not checked, so true here means only that
        // the SSIDs were added.
        return added;
    }

    public boolean removeNetworkConfiguration(String ssid) {
        logCall("removeNetworkConfiguration. " + ssid);
        return policy.removeNetworkConfiguration(ssid);
    }


    public List<String> getBlackListedWifiSsids() {
        // The result list is created before the policy is queried, so a null answer from the
        // policy yields an empty list rather than null.
        List<String> list = new ArrayList<>();
        logCall("getBlackListedWifiSsids()");
        List<WifiControlInfo> allWifiControlInfo = policy.getWifiSsidsFromBlackLists();
        if (allWifiControlInfo != null) {
            for (int i = 0; i < allWifiControlInfo.size(); i++) {
                // Entries from every WifiControlInfo are appended in order with no de-duplication,
                // so an SSID listed under two entries appears twice.
                list.addAll(allWifiControlInfo.get(i).entries);
            }
        }
        return list;
    }

    /**
     * Overrides getLogPrefix with this adapter's own fixed label naming the wrapped Wi-Fi policy
     * class.
     */
    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_WifiPolicy.";
    }

}
