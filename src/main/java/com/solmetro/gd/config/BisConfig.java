package com.solmetro.gd.config;

/**
 * Address of the BIS server that BIS requests go to.
 */
public final class BisConfig {
    public static synchronized void setServer(int port, String address) {
    }
}
