/*
 * Public entry point for lazy that simply delegates to the package-private LazyJvmKt.
 */
package stdlib;

public final class LazyKt extends LazyBase {

    public static <T> Lazy<T> lazy(functions.Function0<? extends T> initializer) {
        return LazyJvmKt.lazy(initializer);
    }
}
