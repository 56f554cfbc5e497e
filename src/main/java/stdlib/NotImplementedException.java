/*
 * Unchecked exception carrying no message, built only through the default constructor.
 */
package stdlib;

public final class NotImplementedException extends java.lang.RuntimeException {
}
