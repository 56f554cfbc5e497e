/*
 * Empty generic marker interface with type parameter R; it declares no methods.
 */
package stdlib;

public interface Handle<R> {

}
