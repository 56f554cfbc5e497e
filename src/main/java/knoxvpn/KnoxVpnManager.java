package knoxvpn;

import android.content.ComponentName;
import android.content.Context;

import app.ServiceContainer;

import certs.KnoxCredentialStore;

import com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver;
import com.garrobex.ema.service.platform.PlatformManager;

import java.util.Set;

import vpn.VpnConfigException;
import vpn.VpnManager;
import vpn.VpnProfile;

/**
 * The VPN manager that VpnProfileManager drives on Knox: each call goes to the Knox generic VPN
 * profile manager, built with the platform's app manager and Knox credential store. Container
 * scoped, it routes the packages of the given container; otherwise those of the device.
 */
public class KnoxVpnManager implements VpnManager {
    private final BaseKnoxVpnManager manager;

    public KnoxVpnManager(Context context, boolean containerScoped, int containerId) {
        PlatformManager platform = ServiceContainer.getInstance().getPlatformManager();
        ComponentName adminComponent = new ComponentName(context, ClientDeviceAdminReceiver.class);
        KnoxCredentialStore credentialStore = (KnoxCredentialStore) platform.getCredentialStore();
        manager = containerScoped
                ? new vpn.ContainerVpnManager(containerId, platform.getApplicationManager(), platform.getNotifier(),
                        credentialStore, context, adminComponent, platform.getResourceProvider(), platform.getActivityLauncher())
                : new knoxvpn.ContainerVpnManager(platform.getApplicationManager(), platform.getNotifier(), credentialStore,
                        context, adminComponent, platform.getResourceProvider(), platform.getActivityLauncher());
    }

    @Override
    public void add(VpnProfile vpnProfile) throws VpnConfigException {
        manager.addProfile(vpnProfile, false);
    }

    // Applies the profile again when packageName is one of the apps it excludes.
    @Override
    public void configure(VpnProfile vpnProfile, String packageName) throws VpnConfigException {
        manager.reapplyForPackage(vpnProfile, packageName);
    }

    @Override
    public boolean hasPermissions(VpnProfile vpnProfile, Set<String> certificateAliases) {
        return manager.hasPermissions(vpnProfile, certificateAliases);
    }

    // Activates the profile with its package lists; true once Knox has activated it.
    @Override
    public boolean isConnected(VpnProfile vpnProfile) throws VpnConfigException {
        return manager.isConnected(vpnProfile);
    }

    @Override
    public boolean isEnabled(VpnProfile vpnProfile) {
        return manager.isEnabled(vpnProfile);
    }

    // True when Knox reports the profile active.
    @Override
    public boolean isSupported(VpnProfile vpnProfile) throws VpnConfigException {
        return manager.isSupported(vpnProfile);
    }

    @Override
    public void remove(VpnProfile vpnProfile) throws VpnConfigException {
        manager.remove(vpnProfile);
    }

    // Knox generic VPN profiles have no always-on switch.
    @Override
    public void setEnabled(VpnProfile vpnProfile, boolean enabled) {
        throw new UnsupportedOperationException("No always-on mode for Knox VPN profiles");
    }
}
