/*
 * Single shared marker meaning a lazy value has not been computed yet.
 */
package stdlib;

public final class UninitializedValue {

    public static final UninitializedValue INSTANCE = new UninitializedValue();

    private UninitializedValue() {
    }
}
