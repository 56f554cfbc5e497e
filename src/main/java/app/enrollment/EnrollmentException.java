package app.enrollment;

/**
 * Thrown when enrollment cannot go on.
 */
public class EnrollmentException extends Exception {

    public EnrollmentException(String message) {
        super(message);
    }
}
