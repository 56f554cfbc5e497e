/*
 * Callback contract that accepts one value of type T to apply.
 */
package binding;

public interface ValueSetter<T> {
    public void setValue(T value);
}
