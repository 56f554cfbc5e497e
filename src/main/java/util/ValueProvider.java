/*
 * Generic supplier contract that returns a value of type T on request.
 */
package util;

public interface ValueProvider<T> {
    public T get();
}
