/*
 * Creates lazy holders; the mask value 2 discards the lock argument, so each holder locks on
 * itself.
 */
package stdlib;

class LazyJvmKt {

    public static <T> Lazy<T> lazy(functions.Function0<? extends T> initializer) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(initializer, "initializer");
        return new SynchronizedLazyImpl<>(initializer, null, 2, null);
    }
}
