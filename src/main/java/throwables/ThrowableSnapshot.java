/*
 * Holds a fixed class name, message, stack trace and cause. Transformers use it to return an
 * altered view, such as one with a filtered stack or a dropped cause, without changing the view
 * they received.
 */
package throwables;

import java.util.List;

/**
 * ThrowableInfo implementation holding a snapshot of the class name, message, stack trace and
 * cause of a Throwable.
 */
public final class ThrowableSnapshot implements ThrowableInfo {

    private String className;

    private String message;

    private List<StackTraceElement> stackTrace;

    private ThrowableInfo cause;

    public ThrowableSnapshot(String className, String message, List<StackTraceElement> stackTrace,
                             ThrowableInfo cause) {

        this.className = className;
        this.message = message;
        // The list is stored as given, with no copy made, so later changes to it by the caller
        // show through this snapshot.
        this.stackTrace = stackTrace;
        // A null cause ends the causal chain.
        this.cause = cause;
    }

    @Override
    public ThrowableInfo getCause() {

        return cause;
    }

    @Override
    public String getMessage() {

        return message;
    }

    @Override
    public List<StackTraceElement> getStackTrace() {

        return stackTrace;
    }

    @Override
    public String getClassName() {

        return className;
    }
}
