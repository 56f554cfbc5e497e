package com.solmetro.gt.ndkproxy.icc.migration;

/**
 * Decides what an auth delegation response that reports an enterprise user mismatch leads to,
 * given the auth key it carried.
 */
public interface AuthDelMigrationResponseHandler {

    enum ACTION_ON_RESPONSE {
        MIGRATE,
        AUTHENTICATE,
        LOCK
    }

    ACTION_ON_RESPONSE onMigrationResponse(byte[] authKey);
}
