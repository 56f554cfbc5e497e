/*
 * Hands out one lazily created shared instance whose createClient builds a new GDHttpClient on
 * every call, set to HTTP/1.1 with fixed timeouts; clients are not kept or reused.
 */
package com.garrobex.intunedeviceinfolib.utility;

import org.apache.http.HttpVersion;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import com.solmetro.gd.net.GDHttpClient;

/**
 * Creates HTTP clients with connection and socket timeout definitions
 */
public class HttpConnectionPool {
    protected static HttpConnectionPool connection;

    private HttpConnectionPool() {}

    public static HttpConnectionPool getInstance() {
        if (connection == null) {
            connection = new HttpConnectionPool();
        }
        return connection;
    }

    public GDHttpClient createClient() {
        HttpParams params = new BasicHttpParams();

        // Set timeouts
        HttpConnectionParams.setConnectionTimeout(params, 60 * 1000);
        // Connect timeout is 60,000 ms (1 min); the socket read timeout is 60 * 3 * 1000 = 180,000
        // ms (3 min), the longest wait for data once connected.
        HttpConnectionParams.setSoTimeout(params, 60 * 3 * 1000);
        params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);

        GDHttpClient httpClient = new GDHttpClient();
        httpClient.setParams(params);
        return httpClient;
    }
}
