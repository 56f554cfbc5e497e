/*
 * Public, non-final unchecked exception with only the default constructor.
 */
package stdlib;

public class WrappedException extends java.lang.RuntimeException {
}
