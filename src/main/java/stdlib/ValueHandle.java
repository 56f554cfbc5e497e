/*
 * Empty marker that extends Handle with the same type parameter V.
 */
package stdlib;

public interface ValueHandle<V> extends Handle<V> {

}
