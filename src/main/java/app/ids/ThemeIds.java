/*
 * Declares 43 int compile-time constants in no sorted order. Each name after ID_, read as
 * hexadecimal, equals its value: ID_7F04000E is 0x7F04000E, or 2130968590, so a changed value
 * would no longer match its name. Each value except 2130968881, that of ID_7F040131, is also an
 * element of ATTRS_01010057_127 in AttributeIds; for example, 2130968590 sits at position 14
 * there.
 */
package app.ids;

public final class ThemeIds {

    public static final int ID_7F04000E = 2130968590;

    public static final int ID_7F04002A = 2130968618;

    public static final int ID_7F0400C9 = 2130968777;

    public static final int ID_7F040137 = 2130968887;

    public static final int ID_7F04000C = 2130968588;

    public static final int ID_7F040029 = 2130968617;

    public static final int ID_7F040028 = 2130968616;

    public static final int ID_7F04000B = 2130968587;

    public static final int ID_7F040132 = 2130968882;

    public static final int ID_7F0400C8 = 2130968776;

    public static final int ID_7F0400C7 = 2130968775;

    public static final int ID_7F040131 = 2130968881;

    public static final int ID_7F04000A = 2130968586;

    public static final int ID_7F0402AD = 2130969261;

    public static final int ID_7F0402AB = 2130969259;

    public static final int ID_7F040285 = 2130969221;

    public static final int ID_7F040375 = 2130969461;

    public static final int ID_7F040374 = 2130969460;

    public static final int ID_7F040348 = 2130969416;

    public static final int ID_7F040022 = 2130968610;

    public static final int ID_7F040021 = 2130968609;

    public static final int ID_7F040009 = 2130968585;

    public static final int ID_7F04011E = 2130968862;

    public static final int ID_7F0400C5 = 2130968773;

    public static final int ID_7F040093 = 2130968723;

    public static final int ID_7F0400DA = 2130968794;

    public static final int ID_7F040007 = 2130968583;

    public static final int ID_7F04001E = 2130968606;

    public static final int ID_7F04001A = 2130968602;

    public static final int ID_7F040005 = 2130968581;

    public static final int ID_7F0400D2 = 2130968786;

    public static final int ID_7F04007C = 2130968700;

    public static final int ID_7F040039 = 2130968633;

    public static final int ID_7F0400CA = 2130968778;

    public static final int ID_7F040004 = 2130968580;

    public static final int ID_7F040227 = 2130969127;

    public static final int ID_7F040226 = 2130969126;

    public static final int ID_7F0401AA = 2130969002;

    /**
     * 2130968985 sits at position 71 of ATTRS_01010057_127 and at position 15 of
     * ATTRS_7F040040_29, so one value can hold a different position in each array.
     */
    public static final int ID_7F040199 = 2130968985;

    public static final int ID_7F04030B = 2130969355;

    public static final int ID_7F0402E4 = 2130969316;

    public static final int ID_7F0402C7 = 2130969287;

    public static final int ID_7F0402C6 = 2130969286;
}
