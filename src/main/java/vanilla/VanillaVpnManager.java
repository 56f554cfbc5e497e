/*
 * Placeholder VPN manager with no backing implementation: six operations throw
 * UnsupportedOperationException, hasPermissions always answers false and remove does nothing.
 */
package vanilla;

import java.util.Set;

import vpn.VpnProfile;

public class VanillaVpnManager implements vpn.VpnManager {

    @Override
    public void add(VpnProfile profile) {
        throw new UnsupportedOperationException("No Vanilla VPN implementation");
    }

    @Override
    public void configure(VpnProfile profile, String username) {
        throw new UnsupportedOperationException("No Vanilla VPN implementation");
    }

    @Override
    public boolean hasPermissions(VpnProfile profile, Set<String> permissions) {
        // Returns false without inspecting the profile or permissions, so callers see missing
        // permissions instead of an exception.
        return false;
    }

    @Override
    public boolean isEnabled(VpnProfile profile) {
        throw new UnsupportedOperationException("No Vanilla VPN implementation");
    }

    @Override
    public boolean isConnected(VpnProfile profile) {
        throw new UnsupportedOperationException("No Vanilla VPN implementation");
    }

    /**
     * Does nothing, so removal can be called without an UnsupportedOperationException, unlike add.
     */
    @Override
    public void remove(VpnProfile profile) {
    }

    @Override
    public void setEnabled(VpnProfile profile, boolean lockdown) {
        throw new UnsupportedOperationException("No Vanilla VPN implementation");
    }

    @Override
    public boolean isSupported(VpnProfile profile) {
        throw new UnsupportedOperationException("No Vanilla VPN implementation");
    }
}
