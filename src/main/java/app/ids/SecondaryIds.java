/*
 * Declares six int compile-time constants. Each name after ID_, read as hexadecimal, equals its
 * value, for example ID_7F110007 is 2131820551.
 */
package app.ids;

public final class SecondaryIds {

    public static final int ID_7F1101E2 = 2131821026;

    public static final int ID_7F1101E1 = 2131821025;

    public static final int ID_7F1101D5 = 2131821013;

    public static final int ID_7F11019B = 2131820955;

    public static final int ID_7F1100B7 = 2131820727;

    public static final int ID_7F110007 = 2131820551;
}
