/*
 * Empty marker interface with no methods; TypedResult extends it.
 */
package stdlib;

public interface ResultMarker {
}
