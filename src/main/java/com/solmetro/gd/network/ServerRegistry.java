package com.solmetro.gd.network;

/**
 * The analytics server that the GD services name (priority 1 of its cluster).
 */
public final class ServerRegistry {

    public static final class Entry {
        /**
         * "address:port" of the server in use; null until one is set.
         */
        public static String details;
    }

    public static synchronized void setServer(int port, String address) {
        Entry.details = address + ":" + port;
    }
}
