package com.solmetro.gd.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.solmetro.gd.net.impl.ActiveNetworkInfo;
import com.solmetro.gt.context.GTBaseContext;

/**
 * The GD runtime's view of connectivity: the active network and what it can do.
 */
public final class GDConnectivityManager {

    public static ActiveNetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) GTBaseContext.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager.getActiveNetwork();
        return new ActiveNetworkInfo(network, network == null ? null : manager.getNetworkCapabilities(network));
    }
}
