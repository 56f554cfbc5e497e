package com.solmetro.gd.apachehttp.impl.client;

import org.apache.http.impl.client.BasicCookieStore;

/**
 * The process-wide cookie store of the GD HTTP clients. The GD runtime persisted it in the secure container,
 * whose native library this build does not hold, so cookies are kept in memory for the life of the process.
 */
public final class GDPersistentCookieStore extends BasicCookieStore {

    private static final GDPersistentCookieStore INSTANCE = new GDPersistentCookieStore();

    private GDPersistentCookieStore() {
    }

    public static GDPersistentCookieStore getInstance() {
        return INSTANCE;
    }
}
