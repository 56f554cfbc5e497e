package com.solmetro.gd.network3;

import com.solmetro.gd.analytics.AnalyticsLogger;
import com.solmetro.gd.xpi.RequestHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request of the GD analytics: method, URL and headers. The payload and the handler
 * travel with each send.
 */
public final class NetworkRequest {
    String method;
    String url;
    HashMap<String, String> headers;

    /**
     * Sends the request without waiting for a token; the token failure message is logged.
     */
    static void sendRequest(NetworkRequest owner, RequestHandler callback, String message, byte[] payload) {
        AnalyticsLogger.logInfo("[SRA] Sending the network request without EID token: " + message, NetworkRequest.class);
        performRequest(owner, callback, payload);
    }

    /**
     * Sends the request with its headers and payload; the handler receives the status and body.
     */
    static void performRequest(NetworkRequest owner, RequestHandler callback, byte[] payload) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(owner.url).openConnection();
            connection.setRequestMethod(owner.method);
            if (owner.headers != null) {
                for (Map.Entry<String, String> header : owner.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (payload != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload);
                }
            }
            int statusCode = connection.getResponseCode();
            InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = "";
            if (in != null) {
                try (InputStream stream = in) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    int read;
                    while ((read = stream.read(chunk)) > 0) {
                        buffer.write(chunk, 0, read);
                    }
                    body = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
                }
            }
            callback.onResponse(statusCode, body);
        } catch (IOException e) {
            callback.onResponse(-1, e.getLocalizedMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
