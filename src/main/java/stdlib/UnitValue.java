/*
 * Holds one shared instance, reachable only through INSTANCE, standing for no value.
 */
package stdlib;

public final class UnitValue {

    public static final UnitValue INSTANCE = new UnitValue();

    private UnitValue() {
    }

    @Override
    public java.lang.String toString() {
        return "kotlin.Unit";
    }
}
