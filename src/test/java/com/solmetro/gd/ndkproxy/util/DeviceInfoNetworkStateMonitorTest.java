package com.solmetro.gd.ndkproxy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.solmetro.gd.GDAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoNetworkStateMonitorTest {

    @Test
    public void followsTheWifiNetworkAndTheActiveNetworksTransport() {
        Application app = RuntimeEnvironment.getApplication();
        GDAndroid.getInstance().applicationInit(app);
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        DeviceInfoNetworkStateMonitor monitor = new DeviceInfoNetworkStateMonitor();
        assertEquals("", monitor.getConnectionType());

        Network wifi = ShadowNetwork.newInstance(7);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        connectivity.setNetworkCapabilities(wifi, capabilities);

        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(connectivity.getNetworkCallbacks())) {
            callback.onAvailable(wifi);
            callback.onCapabilitiesChanged(wifi, capabilities);
        }
        assertTrue(monitor.isWiFiConnected());
        assertEquals("WIFI", monitor.getConnectionType());

        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(connectivity.getNetworkCallbacks())) {
            callback.onLost(wifi);
        }
        assertFalse(monitor.isWiFiConnected());
        assertEquals("", monitor.getConnectionType());
    }
}
