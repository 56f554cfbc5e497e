/*
 * Unchecked exception with an optional message; neither constructor sets a cause.
 */
package stdlib;

public final class LibraryException extends java.lang.RuntimeException {

    public LibraryException() {
    }

    public LibraryException(String s) {
        super(s);
    }
}
