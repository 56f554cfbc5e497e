package t4;

/**
 * Unchecked exception with no message and no cause.
 */
public class WrappedException extends java.lang.RuntimeException {
}
