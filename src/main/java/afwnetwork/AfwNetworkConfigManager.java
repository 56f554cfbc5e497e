package afwnetwork;

import android.content.Context;

import app.config.PermissionRequester;

import network.BasicNetworkConfigManager;

/**
 * Network configuration for its management mode; it reports the same configuration as the basic
 * manager.
 */
public class AfwNetworkConfigManager extends BasicNetworkConfigManager {
    public AfwNetworkConfigManager(Context context, PermissionRequester permissionRequester, boolean deviceOwner) {
        super(context, permissionRequester, deviceOwner);
    }
}
