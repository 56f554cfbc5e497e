/*
 * Returns a StringBuilder seeded with prefix, delimiter and suffix for further appending.
 */
package com.solmetro.gd.network3;

public final class MessageBuilder {

    public static StringBuilder build(String prefix, String delimiter, String suffix) {
        return new StringBuilder(prefix).append(delimiter).append(suffix);
    }

}
