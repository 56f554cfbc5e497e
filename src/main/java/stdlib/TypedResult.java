/*
 * Empty generic marker that extends ResultMarker and adds no methods.
 */
package stdlib;

public interface TypedResult<T> extends ResultMarker {

}
