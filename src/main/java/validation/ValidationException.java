package validation;

/**
 * A set of certificate aliases is not accepted by a credential store.
 */
@SuppressWarnings("serial")
public class ValidationException extends Exception {
}
