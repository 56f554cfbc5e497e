package throwables;

import java.util.List;

/**
 * Represents a view of a Throwable from the perspective of an ExceptionTransformer.  This may be a
 * live view of the original Throwable or a snapshot of in progress transforms.
 */
public interface ThrowableInfo {

    String getClassName();

    /**
     * Null when there is no cause; the transforms stop walking the chain there.
     */
    ThrowableInfo getCause();

    String getMessage();

    List<StackTraceElement> getStackTrace();
}
