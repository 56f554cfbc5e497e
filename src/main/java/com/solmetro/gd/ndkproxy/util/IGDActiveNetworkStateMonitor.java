/*
 * Contract for a monitor of the currently active network. It adds a query for that network's info
 * and get/set access to the monitor's settings.
 */
package com.solmetro.gd.ndkproxy.util;

import com.solmetro.gd.ndkproxy.util.impl.NetworkStateMonitorSettings;
import com.solmetro.gd.net.impl.ActiveNetworkInfo;

public interface IGDActiveNetworkStateMonitor extends INetworkStateMonitor {

    ActiveNetworkInfo getActiveNetworkInfo(boolean enhancedInfo);

    NetworkStateMonitorSettings getSettings();

    void setSettings(NetworkStateMonitorSettings settings);
}
