/*
 * Supplier of a value of type T through a single method.
 */
package logging;

public interface Provider<T> {
   T get();
}
