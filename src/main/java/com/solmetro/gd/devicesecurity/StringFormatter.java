/*
 * Concatenates a title with an int, so ("n: ", 5) gives "n: 5".
 */
package com.solmetro.gd.devicesecurity;

public final class StringFormatter {
    public static String format(String title, int alert) {
        StringBuilder s = new StringBuilder(title);

        s.append(alert);

        return s.toString();
    }
}
