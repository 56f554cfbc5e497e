package noprofileconfig;

import java.util.Set;

import vpn.VpnProfile;
import vpnapi.VpnManager;

/**
 * The profile-config manager for activation types that are neither a Knox container nor AFW: they
 * apply no VPN profile, so nothing is added or removed and every profile reads as unsupported.
 */
public class NoOpProfileConfigManager implements VpnManager {
    @Override
    public void addProfile(VpnProfile vpnProfile, boolean update) {
    }

    @Override
    public void updateProfile(VpnProfile vpnProfile, String oldProfileName) {
    }

    @Override
    public void remove(VpnProfile vpnProfile) {
    }

    @Override
    public boolean hasPermissions(VpnProfile vpnProfile, Set<String> certificateAliases) {
        return false;
    }

    @Override
    public boolean isEnabled(VpnProfile vpnProfile) {
        return false;
    }

    @Override
    public boolean isSupported(VpnProfile vpnProfile) {
        return false;
    }

    @Override
    public boolean isConnected(VpnProfile vpnProfile) {
        return false;
    }
}
