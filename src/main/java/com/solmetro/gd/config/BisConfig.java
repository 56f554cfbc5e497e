package com.solmetro.gd.config;

/**
 * Address of the BIS server that BIS requests go to.
 */
public final class BisConfig {
    private static String serverAddress;
    private static int serverPort;

    public static synchronized void setServer(int port, String address) {
        serverAddress = address;
        serverPort = port;
    }
}
