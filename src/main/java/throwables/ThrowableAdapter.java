package throwables;

import java.util.Arrays;
import java.util.List;

/**
 * A ThrowableInfo implementation which is a live view of its original Throwable, without copying
 * its internals.
 */
public final class ThrowableAdapter implements ThrowableInfo {

    private final Throwable throwable;

    public ThrowableAdapter(Throwable throwable) {
        this.throwable = throwable;
    }

    @Override
    public String getMessage() {
        return throwable.getMessage();
    }

    @Override
    public ThrowableAdapter getCause() {
        // Wraps the cause in a new adapter on each call, so two calls never return the same
        // instance.
        return throwable.getCause() == null ? null : new ThrowableAdapter(throwable.getCause());
    }

    @Override
    public List<StackTraceElement> getStackTrace() {
        // Throwable.getStackTrace returns a copy, so changes to this fixed-size list never reach
        // the Throwable.
        return Arrays.asList(throwable.getStackTrace());
    }

    @Override
    public String getClassName() {
        return throwable.getClass().getName();
    }
}
