package com.solmetro.gt.icc;

/**
 * Marker that stands for a JSON null inside ICC message parameters, where a plain null value
 * cannot be kept.
 */
public final class BundleKeys {
    private static final BundleKeys NULL_BUNDLE_KEYS = new BundleKeys();

    private BundleKeys() {
    }

    public static BundleKeys getNullBundleKeys() {
        return NULL_BUNDLE_KEYS;
    }

    public static boolean isNullBundleKeys(Object object) {
        return object == NULL_BUNDLE_KEYS;
    }
}
