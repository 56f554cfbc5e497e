package j5;

import functions.ValueSupplier;

/**
 * A value obtained on demand through get, also usable as a ValueSupplier.
 */
public interface DeferredValue<V> extends ValueHandle<V>, ValueSupplier<V> {
    V get();
}
