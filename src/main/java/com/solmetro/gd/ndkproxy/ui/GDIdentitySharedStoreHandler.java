package com.solmetro.gd.ndkproxy.ui;

/**
 * Handles the shared identity (certificate) store of the GD runtime.
 */
public final class GDIdentitySharedStoreHandler {

    /**
     * Outcome of importing a shared certificate, carried by BBDCertSharingUpdateEvent.
     */
    public enum IMPORT_SHARING_RESULT {
    }
}
