/*
 * Declares fifteen distinct int compile-time constants from 2131755076 to 2131755096, not listed
 * in value order. Each name after ID_, read as hexadecimal, equals its value, so ID_7F100044 holds
 * 2131755076.
 */
package app.ids;

public final class StringIds {

    public static final int ID_7F10004E = 2131755086;

    public static final int ID_7F100058 = 2131755096;

    public static final int ID_7F10004D = 2131755085;

    public static final int ID_7F100054 = 2131755092;

    public static final int ID_7F100053 = 2131755091;

    public static final int ID_7F10004C = 2131755084;

    public static final int ID_7F10004B = 2131755083;

    public static final int ID_7F100052 = 2131755090;

    public static final int ID_7F100051 = 2131755089;

    public static final int ID_7F10004A = 2131755082;

    public static final int ID_7F100049 = 2131755081;

    public static final int ID_7F100050 = 2131755088;

    public static final int ID_7F10004F = 2131755087;

    /**
     * Values 2131755077 and 2131755078, between this constant and ID_7F100044, have no constant,
     * so the range is not filled.
     */
    public static final int ID_7F100047 = 2131755079;

    public static final int ID_7F100044 = 2131755076;
}
