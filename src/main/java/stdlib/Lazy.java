/*
 * Declares a holder interface whose value is read only through getValue.
 */
package stdlib;

public interface Lazy<T> {

    T getValue();
}
