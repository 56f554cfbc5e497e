package serialization;

/**
 * Thrown when data cannot be serialized or read back.
 */
public class SerializationException extends Exception {
}
