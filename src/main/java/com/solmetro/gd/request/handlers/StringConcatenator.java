/*
 * Joins five strings in argument order; a null later argument appears as the text null, while a
 * null prefix throws NullPointerException.
 */
package com.solmetro.gd.request.handlers;

public final class StringConcatenator {
    public static String concatenate(String prefix, String dot1, String appD, String dot2, String tag) {
        return new StringBuilder(prefix)
                .append(dot1)
                .append(appD)
                .append(dot2)
                .append(tag)
                .toString();
    }
    
}
