/*
 * Creates and unwraps failure values for Result: createFailure wraps a non-null throwable in
 * Result.Failure, and throwOnFailure rethrows it while letting any other object pass silently.
 */
package stdlib;

public final class ResultKt {

    public static final void throwOnFailure(Object object) {
        if (object instanceof Result.Failure) {
            throw ResultKt.<RuntimeException>rethrow(((Result.Failure) object).exception);
        }
    }

    public static final Object createFailure(Throwable exception) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(exception, "exception");
        return new Result.Failure(exception);
    }

    // Throws the given throwable as is, checked or not.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Never returns normally; the declared return type only lets callers write throw in front
        // of the call.
        throw (T) thrown;
    }
}
