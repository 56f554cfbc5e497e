package throwables;

/**
 * An ExceptionTransformer takes a ThrowableInfo view of a Java Throwable and can manipulate it in
 * some way.  Transforms either return new instances of ThrowableInfo, without changing the
 * original, or return the original if no changes are required.
 */
public interface ExceptionTransformer {

    /**
     * Transform a view of a ThrowableInfo, which may be a wrapper for the original Throwable or an
     * intermediate result.
     *
     * @param original A view of a Throwable, which may wrap a Throwable itself or be an intermediate
     *                 snapshot of in progress transforms
     * @return A view of a Throwable
     */
    ThrowableInfo transform(ThrowableInfo original);
}
