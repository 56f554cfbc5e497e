/*
 * Declares fifteen int compile-time constants, listed out of value order. Each name after ID_,
 * read as hexadecimal, equals its value, for example ID_7F070264 holds 2131165796.
 */
package app.ids;

public final class StyleIds {

    public static final int ID_7F070037 = 2131165239;

    public static final int ID_7F070264 = 2131165796;

    public static final int ID_7F070036 = 2131165238;

    public static final int ID_7F070263 = 2131165795;

    public static final int ID_7F070261 = 2131165793;

    /**
     * ID_7F07002A and ID_7F070029 hold consecutive values, 2131165226 and 2131165225, as do
     * several other pairs here.
     */
    public static final int ID_7F07002A = 2131165226;

    public static final int ID_7F070029 = 2131165225;

    public static final int ID_7F070260 = 2131165792;

    public static final int ID_7F07003D = 2131165245;

    public static final int ID_7F070017 = 2131165207;

    public static final int ID_7F070016 = 2131165206;

    public static final int ID_7F07003C = 2131165244;

    public static final int ID_7F07003B = 2131165243;

    public static final int ID_7F07000A = 2131165194;

    public static final int ID_7F070009 = 2131165193;
}
