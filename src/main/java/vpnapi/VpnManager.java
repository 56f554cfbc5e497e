package vpnapi;

import java.util.Set;

import vpn.VpnConfigException;
import vpn.VpnProfile;

/**
 * Applies VPN profiles from the server's profile configuration to the device: PlatformManager's
 * profile-config manager.
 */
public interface VpnManager {
    void addProfile(VpnProfile vpnProfile, boolean update) throws VpnConfigException;

    void updateProfile(VpnProfile vpnProfile, String oldProfileName) throws VpnConfigException;

    void remove(VpnProfile vpnProfile) throws VpnConfigException;

    /** Clears what addProfile left in place for the profile's client app. Nothing by default. */
    default void clearRestrictions(VpnProfile vpnProfile) throws VpnConfigException {
    }

    /** Applies the profile again when packageName is one of its apps. Nothing by default. */
    default void reapplyForPackage(VpnProfile vpnProfile, String packageName) throws VpnConfigException {
    }

    /** Adds the VPN client's own package to the profile. Managers without package lists add nothing. */
    default void addClientPackage(VpnProfile vpnProfile) throws VpnConfigException {
    }

    boolean hasPermissions(VpnProfile vpnProfile, Set<String> certificateAliases);

    boolean isEnabled(VpnProfile vpnProfile);

    boolean isSupported(VpnProfile vpnProfile) throws VpnConfigException;

    boolean isConnected(VpnProfile vpnProfile) throws VpnConfigException;
}
