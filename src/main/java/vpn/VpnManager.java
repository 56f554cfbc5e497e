package vpn;

import java.util.List;
import java.util.Set;

public interface VpnManager {
    void add(VpnProfile vpnProfile) throws VpnConfigException;

    void configure(VpnProfile vpnProfile, String str) throws VpnConfigException;

    boolean hasPermissions(VpnProfile vpnProfile, Set<String> set);

    boolean isConnected(VpnProfile vpnProfile) throws VpnConfigException;

    boolean isEnabled(VpnProfile vpnProfile);

    boolean isSupported(VpnProfile vpnProfile) throws VpnConfigException;

    void remove(VpnProfile vpnProfile) throws VpnConfigException;

    // Removes every listed suffix (followed by a comma or the end) from str; null if the list is empty
    default String removeSuffixes(String str, List<String> list) {
        // Starts null, so the first pass works on str and each later pass on the previous result.
        String str2 = null;
        for (String str3 : list) {
            // Dots are escaped so they match literally. For example, "h.lan,k" with [".lan"] gives
            // "hk", because the matched comma is removed too.
            str2 = (str2 != null ? str2 : str).replaceAll(str3.replaceAll("\\.", "\\\\.") + "(,|$)", "");
        }
        return str2;
    }

    void setEnabled(VpnProfile vpnProfile, boolean z) throws VpnConfigException;
}
