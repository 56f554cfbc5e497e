package network;

import android.content.Context;

import app.config.PermissionRequester;

/**
 * Network configuration of this client's own package.
 */
public class BasicNetworkConfigManager implements NetworkConfigManager {
    private final Context context;

    public BasicNetworkConfigManager(Context context, PermissionRequester permissionRequester, boolean deviceOwner) {
        this.context = context;
    }

    @Override
    public NetworkConfiguration getConfiguration() {
        return new NetworkConfiguration(context.getPackageName());
    }
}
