package com.solmetro.gd.xpi;

/**
 * Receives the outcome of a network request.
 */
public interface RequestHandler {
    /**
     * @param statusCode The HTTP status, or -1 when no response was received.
     * @param response   The response body, or the error description.
     */
    void onResponse(int statusCode, String response);
}
