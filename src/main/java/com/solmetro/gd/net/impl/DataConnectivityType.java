package com.solmetro.gd.net.impl;

/**
 * Outcome of a data connectivity check: the network reaches the internet, is held by a captive
 * portal (walled garden), or fails for an unknown reason.
 */
public enum DataConnectivityType {
    DC_CONNECTED,
    DC_CAPTIVE_PORTAL,
    DC_UNKNOWN
}
