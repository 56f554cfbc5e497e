package vpn;

import android.content.Context;

import app.ServiceContainer;

import java.util.Set;

/**
 * The VPN manager that VpnProfileManager drives on the types without Knox: each call goes to the
 * platform's profile-config manager, which hands a BSCP profile to the BSCP app on Android
 * Enterprise and applies nothing on the other types.
 */
public class BasicVpnManager implements VpnManager {

    public BasicVpnManager(Context context) {
    }

    private static vpnapi.VpnManager manager() {
        return ServiceContainer.getInstance().getPlatformManager().getProfileConfigManager();
    }

    @Override
    public void add(VpnProfile vpnProfile) throws VpnConfigException {
        manager().addProfile(vpnProfile, false);
    }

    @Override
    public void configure(VpnProfile vpnProfile, String packageName) throws VpnConfigException {
        manager().reapplyForPackage(vpnProfile, packageName);
    }

    @Override
    public boolean hasPermissions(VpnProfile vpnProfile, Set<String> certificateAliases) {
        return manager().hasPermissions(vpnProfile, certificateAliases);
    }

    @Override
    public boolean isConnected(VpnProfile vpnProfile) throws VpnConfigException {
        return manager().isConnected(vpnProfile);
    }

    @Override
    public boolean isEnabled(VpnProfile vpnProfile) {
        return manager().isEnabled(vpnProfile);
    }

    @Override
    public boolean isSupported(VpnProfile vpnProfile) throws VpnConfigException {
        return manager().isSupported(vpnProfile);
    }

    @Override
    public void remove(VpnProfile vpnProfile) throws VpnConfigException {
        manager().remove(vpnProfile);
        manager().clearRestrictions(vpnProfile);
    }

    // The profile-config managers have no always-on switch.
    @Override
    public void setEnabled(VpnProfile vpnProfile, boolean enabled) {
        throw new UnsupportedOperationException("No always-on mode for profile-config VPN profiles");
    }
}
