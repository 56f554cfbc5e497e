package com.garrobex.emalib.util;

/**
 * String checks.
 */
public final class StringUtil {

    /** True when the string holds at least one character that is not whitespace. */
    public static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
