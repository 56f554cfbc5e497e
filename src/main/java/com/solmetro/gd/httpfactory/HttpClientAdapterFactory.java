package com.solmetro.gd.httpfactory;

import com.solmetro.gd.httpadapter.ApacheHttpClientAdapter;

import okhttp3.CookieJar;

/**
 * Builds the transport a RequestExecutor sends its requests through.
 */
public final class HttpClientAdapterFactory {

    /**
     * A keep-alive transport gets a client of its own, so the connection its authentication
     * handshake runs on is not shared; otherwise the shared transport is used.
     */
    public static ApacheHttpClientAdapter create(boolean keepAlive, CookieJar cookieJar) {
        ApacheHttpClientAdapter adapter = keepAlive ? new ApacheHttpClientAdapter() : ApacheHttpClientAdapter.getInstance();
        adapter.setCookieJar(cookieJar);
        return adapter;
    }
}
