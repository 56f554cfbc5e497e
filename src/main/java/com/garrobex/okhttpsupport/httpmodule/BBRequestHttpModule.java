/*
 * Declares the native side of an HTTP request module addressed by a long handle.
 * createRequestHttpModule yields the handle, and every other method takes it as its first
 * argument, shutdown included. Requests are configured by setting headers, verification switches
 * and credentials, then run by execute, after which the status, headers and body are read back.
 */
package com.garrobex.okhttpsupport.httpmodule;

public class BBRequestHttpModule {

    private static native long createRequestHttpModule();
    private static native void shutdown(long ptr);

    private static native boolean execute(long ptr, String url, String _method, Integer body_len);
    private static native boolean setRequestHeader(long ptr, String name, String value);
    private static native int getStatus(long ptr);
    private static native Object[] getAllHeaders(long ptr);
    private static native byte[] getResponse(long ptr);
    private static native void disablePeerVerification(long ptr);
    private static native void disableHostVerification(long ptr);
    private static native void clearHeaders(long ptr);
    private static native String getContentType(long ptr);
    private static native long getContentLength(long ptr);
    private static native void updateCredentials(long ptr, String username, String password, boolean isNTMLSSO);
}
