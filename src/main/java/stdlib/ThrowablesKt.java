package stdlib;

class ThrowablesKt {

    /**
     * Adds an exception as suppressed unless it is the same throwable.
     *
     * @see Throwables#addSuppressed
     */
    public static void addSuppressed(Throwable _this, Throwable exception) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(_this, "<this>");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(exception, "exception");
        // Throwable.addSuppressed throws IllegalArgumentException when given itself, so that case
        // is skipped.
        if (_this != exception) {
            kotlin.ExceptionsKt.addSuppressed(_this, exception);
        }
    }
}
