package com.solmetro.gd.log;

import com.solmetro.gd.error.GDNotAuthorizedError;

/**
 * Log upload of the GD runtime. The upload screen belongs to the GD native library, which this build does not
 * hold: the application is never authorized here (see GDAndroid), so opening it throws GDNotAuthorizedError.
 */
public final class GDLogManager {

    private static final GDLogManager INSTANCE = new GDLogManager();

    private GDLogManager() {
    }

    public static GDLogManager getInstance() {
        return INSTANCE;
    }

    public boolean openLogUploadUI() {
        throw new GDNotAuthorizedError("openLogUploadUI is not available: the application is not authorized by the GD runtime");
    }
}
