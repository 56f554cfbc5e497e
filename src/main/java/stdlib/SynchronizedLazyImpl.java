package stdlib;

import java.io.Serializable;

final class SynchronizedLazyImpl<T> implements Lazy<T>, Serializable {

    private functions.Function0<? extends T> initializer;
    /**
     * Volatile, so the unlocked read below sees a value that was fully published.
     */
    private volatile Object value;
    private final Object lock;

    public SynchronizedLazyImpl(functions.Function0<? extends T> initializer, Object lock) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this.value = UninitializedValue.INSTANCE;
        // With no lock given, the instance locks on itself.
        this.lock = lock == null ? this : lock;
    }

    public SynchronizedLazyImpl(functions.Function0<? extends T> initializer, Object lock, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // Bit 2 of the mask means the lock argument was left out and is treated as null.
        this(initializer, (mask & 2) != 0 ? null : lock);
    }

    /**
     * Computes the value on first access, guarded by the lock.
     *
     * @return The current value.
     */
    @SuppressWarnings("unchecked")
    public T getValue() {
        Object result;
        // Once initialized, the value is returned without taking the lock.
        Object value = this.value;
        if (value != UninitializedValue.INSTANCE) {
            return (T) value;
        }
        synchronized (this.lock) {
            // Checked again under the lock because another thread may have set the value in the
            // meantime.
            result = this.value;
            if (result == UninitializedValue.INSTANCE) {
                functions.Function0<? extends T> function = this.initializer;
                kotlin.jvm.internal.Intrinsics.checkNotNull(function);
                result = function.apply();
                this.value = result;
                // The initializer is dropped only after it succeeds. If invoke throws, the value
                // stays uninitialized and the next call runs it again.
                this.initializer = null;
            }
        }
        return (T) result;
    }

    /**
     * Whether the value has been computed.
     *
     * @return True if the value has been computed.
     */
    public boolean isInitialized() {
        return this.value != UninitializedValue.INSTANCE;
    }

    /**
     * The value to string.
     *
     * @return The value or a note that it is not initialised.
     */
    public java.lang.String toString() {
        // Does not compute the value. If it has not been computed, this returns the fixed message.
        return isInitialized() ? java.lang.String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
