package errors;

/**
 * The operation is not supported on this device or platform.
 */
public class NotSupportedException extends Exception {
}
