package good;

/**
 * Thrown when a GOOD (Dynamics) request fails.
 */
public class GoodException extends Exception {
}
