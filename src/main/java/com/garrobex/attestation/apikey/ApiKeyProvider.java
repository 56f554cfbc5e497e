/*
 * Reads an API key from the application's manifest meta-data and keeps it for reuse. One shared
 * instance, created lazily by getInstance, holds the cached key. getApiKey returns the cached
 * value when there is one; otherwise it reads the key through the package manager and stores the
 * result.
 */
package com.garrobex.attestation.apikey;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class ApiKeyProvider {

    // Entry in AndroidManifest.xml that contains the API key.
    static final String META_DATA_NAME = "com.garrobex.attestation.ApiKey";

    /**
     * Stays null until a read finds a key, so a missing key is looked up again on every call.
     */
    private String cachedApiKey = null;

    private static ApiKeyProvider instance;

    private ApiKeyProvider() {
        /* No-op */
    }

    public static ApiKeyProvider getInstance() {
        if (instance == null) {
            instance = new ApiKeyProvider();
        }
        return instance;
    }

    private static String readApiKey(Context context) {
        try {
            ApplicationInfo ai =
                    context.getPackageManager().getApplicationInfo(
                            context.getPackageName(), PackageManager.GET_META_DATA);
            // A manifest with no meta-data block yields null instead of an exception.
            if (ai.metaData == null) {
                return null;
            }
            // Returns null when the entry is absent.
            return ai.metaData.getString(META_DATA_NAME);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * @param context The current context
     * @return The API key if found, otherwise null
     */
    public final String getApiKey(final Context context) {
        // Once a non-null key is cached, later calls ignore the context they are given.
        if (cachedApiKey != null) {
            return cachedApiKey;
        }

        cachedApiKey = readApiKey(context);
        return cachedApiKey;
    }
}
