/*
 * Pairs a display name with an integer index, built only through of(); toString renders them as,
 * for example, "3 : Mail", using Locale.US so the number is formatted the same whatever the device
 * locale.
 */
package appinfo;

import java.util.Locale;

public class NumberedName {

    private final String name;
    private final int index;

    private NumberedName(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public static NumberedName of(int index, String name) {
        return new NumberedName(index, name);
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%d : %s", index, name);
    }

}
