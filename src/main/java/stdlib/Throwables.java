/*
 * Public front for ThrowablesKt.addSuppressed, reachable from outside the package.
 */
package stdlib;

public final class Throwables extends ThrowablesKt {

    /**
     * @see ThrowablesKt#addSuppressed
     */
    public static void addSuppressed(Throwable _this, Throwable exception) {
        ThrowablesKt.addSuppressed(_this, exception);
    }
}
