/*
 * Declares one int compile-time constant, 2131034112, which equals 0x7F050000 as its name shows.
 */
package app.ids;

public final class DimenIds {

    public static final int ID_7F050000 = 2131034112;
}
