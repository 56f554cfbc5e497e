/*
 * Represents an outcome without wrapping a success: a successful value is stored as itself, and a
 * failure as a Failure holding the throwable. The static checks only ask whether an object is a
 * Failure, so any other value, null included, counts as success. ResultKt creates and rethrows the
 * failures.
 */
package stdlib;

import java.io.Serializable;

public final class Result<T> implements Serializable {

    public static final Companion Companion = new Companion(null);

    public static final boolean isSuccess(Object this_) {
        return !(this_ instanceof Failure);
    }

    public static final boolean isFailure(Object this_) {
        return this_ instanceof Failure;
    }

    public static final Throwable exceptionOrNull(Object this_) {
        if (this_ instanceof Failure) {
            return ((Failure) this_).exception;
        }
        return null;
    }

    /**
     * Returns the argument unchanged, e.g. success("x") is "x"; the type parameter is not used.
     */
    public static <T> Object success(Object value) {
        return value;
    }

    public static final class Companion {

        private Companion() {
        }

        public /* synthetic */ Companion(kotlin.jvm.internal.DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Equality and hash follow the wrapped exception; the constructor rejects a null exception.
     */
    public static final class Failure implements Serializable {

        public final Throwable exception;

        public Failure(Throwable exception) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(exception, "exception");
            this.exception = exception;
        }

        public boolean equals(Object other) {
            return other instanceof Failure && kotlin.jvm.internal.Intrinsics.areEqual(this.exception, ((Failure) other).exception);
        }

        public int hashCode() {
            return this.exception.hashCode();
        }

        public java.lang.String toString() {
            return "Failure(" + this.exception + ')';
        }
    }
}
