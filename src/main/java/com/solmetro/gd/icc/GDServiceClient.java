package com.solmetro.gd.icc;

/**
 * Client side of GD inter-container communication (ICC). ICC runs through the GD runtime's native library,
 * which this build does not hold, so sending to another GD application fails with GDServiceException.
 */
public final class GDServiceClient {

    public static synchronized void setServiceClientListener(GDServiceClientListener listener) throws GDServiceException {
    }

    public static String sendTo(String application, String service, String version, String method, Object params,
                                String[] attachments, GDICCForegroundOptions option) throws GDServiceException {
        throw new GDServiceException("GD inter-container communication is not available: cannot send " + method + " to " + application);
    }
}
