package t4;

/**
 * Gives a value that is computed on demand.
 */
public interface Lazy<T> {

    T getValue();
}
