package stdlib;

import functions.Function0;

/**
 * A value obtained on demand through get, also usable as a Function0.
 */
public interface DeferredValue<V> extends ValueHandle<V>, Function0<V> {
    V get();
}
