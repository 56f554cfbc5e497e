package com.solmetro.gd.ndkproxy.util.impl;

/**
 * Settings of a network state monitor: whether a network change triggers a walled-garden (captive portal)
 * check.
 */
public class NetworkStateMonitorSettings {

    public boolean executeWalledGardenCheckWhenNetworkChanged;
}
