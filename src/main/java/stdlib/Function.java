/*
 * Declares a generic interface with type parameter R and no methods.
 */
package stdlib;

public interface Function<R> {
}
