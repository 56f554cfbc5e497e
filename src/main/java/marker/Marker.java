/*
 * Declares an empty class with no fields, methods or explicit constructors.
 */
package marker;

public class Marker {
}
