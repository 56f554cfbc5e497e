package com.solmetro.gd.icc;

/**
 * Provider side of GD inter-container communication (ICC). ICC runs through the GD runtime's native library,
 * which this build does not hold: the listener is kept, but no message arrives and bringing another GD
 * application to the front fails.
 */
public final class GDService {

    private static GDServiceListener serviceListener;

    public static synchronized void setServiceListener(GDServiceListener listener) throws GDServiceException {
        serviceListener = listener;
    }

    public static void bringToFront(String application) throws GDServiceException {
        throw new GDServiceException("GD inter-container communication is not available: cannot bring " + application + " to front");
    }
}
