/*
 * Declares eight int compile-time constants that readers inline. Each name after ID_, read as
 * hexadecimal, equals its value, so ID_7F060005 is 2131099653.
 */
package app.ids;

public final class ColorIds {

    public static final int ID_7F060018 = 2131099672;

    public static final int ID_7F060017 = 2131099671;

    public static final int ID_7F060016 = 2131099670;

    public static final int ID_7F060015 = 2131099669;

    public static final int ID_7F060014 = 2131099668;

    public static final int ID_7F060013 = 2131099667;

    public static final int ID_7F060006 = 2131099654;

    public static final int ID_7F060005 = 2131099653;
}
