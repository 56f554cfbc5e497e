/*
 * Declares an empty interface with no methods or constants for types to implement.
 */
package contracts;

public interface Contract {
}
