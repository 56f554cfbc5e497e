package com.solmetro.gd.utils;

/**
 * Declarations only: the GD runtime's localized texts live in the native library.
 */
public final class GDLocalizer {

    /**
     * The text for the key in the device language.
     */
    public static native String getLocalizedString(String key);
}
