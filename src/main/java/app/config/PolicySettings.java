/*
 * Holds policy values as public mutable fields, filled by one of three constructors that each set
 * a different subset. Fields a constructor leaves alone keep Java defaults: false, 0 or null. The
 * maps and lists are kept as the exact references passed in.
 */
package app.config;

import java.util.List;
import java.util.Map;

/**
 * Provides settings of a policy for the device.
 */
public class PolicySettings {
    public Map<Integer, Boolean> permissionGrants;
    public Map<Integer, Boolean> appOpsGrants;
    public boolean screenLockRequired;
    public boolean encryptionRequired;
    public boolean bluetoothEnabled;
    public boolean wifiEnabled;
    public boolean nfcEnabled;
    public boolean hotspotEnabled;
    public boolean vpnEnabled;
    public boolean developerOptionsEnabled;
    public boolean unknownSourcesEnabled;
    public boolean locationEnabled;
    public boolean usbEnabled;
    public boolean dataRoamingEnabled;
    public int complianceLevel;
    public String passcode;
    public List<String> blacklistedPackages;
    public List<String> whitelistedPackages;

    /**
     * Parameter order differs from field order: usbEnabled comes right after wifiEnabled, and the
     * whitelist comes before the blacklist, so positional arguments must follow this signature.
     * complianceLevel and passcode stay at 0 and null.
     */
    public PolicySettings(Map<Integer, Boolean> permissionGrants, Map<Integer, Boolean> appOpsGrants, boolean screenLockRequired,
                          boolean encryptionRequired, boolean bluetoothEnabled, boolean wifiEnabled,
                          boolean usbEnabled, boolean nfcEnabled, boolean hotspotEnabled,boolean vpnEnabled,
                          boolean developerOptionsEnabled, boolean unknownSourcesEnabled , boolean locationEnabled,
                          boolean dataRoamingEnabled, List<String> whitelist, List<String> blacklist) {
        this.permissionGrants = permissionGrants;
        this.appOpsGrants = appOpsGrants;
        this.screenLockRequired = screenLockRequired;
        this.encryptionRequired = encryptionRequired;
        this.bluetoothEnabled = bluetoothEnabled;
        this.wifiEnabled = wifiEnabled;
        this.usbEnabled = usbEnabled;
        this.nfcEnabled = nfcEnabled;
        this.hotspotEnabled = hotspotEnabled;
        this.vpnEnabled = vpnEnabled;
        this.developerOptionsEnabled = developerOptionsEnabled;
        this.unknownSourcesEnabled = unknownSourcesEnabled;
        this.locationEnabled = locationEnabled;
        this.dataRoamingEnabled = dataRoamingEnabled;
        this.whitelistedPackages = whitelist;
        this.blacklistedPackages = blacklist;
    }

    /**
     * Sets only complianceLevel, the blacklist and passcode; the maps, the whitelist and every
     * boolean toggle stay null or false.
     */
    public PolicySettings(boolean autoLogoffEnabled,int complianceLevel,List<String> blacklist,String passcode) {
        this.complianceLevel = complianceLevel;
        this.blacklistedPackages = blacklist;
        this.passcode = passcode;
    }
    /**
     * Sets only the two package lists; every boolean stays false, complianceLevel stays 0, and
     * passcode and both maps stay null.
     */
    public PolicySettings(List<String> whitelist, List<String> blacklist){
        this.whitelistedPackages = whitelist;
        this.blacklistedPackages = blacklist;
    }
}
