/*
 * Gives a coroutine context element whose key is fixed at construction and returned by getKey, so
 * a subclass only has to pass its key to super. The constructor rejects a null key through
 * Intrinsics.checkNotNullParameter, which throws before the field is set.
 */
package coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

/**
 * Base for a single CoroutineContext element identified by its key. Fold, get, minusKey and plus
 * all delegate to Element.DefaultImpls.
 */
public abstract class ContextElement implements CoroutineContext.Element {
    private final CoroutineContext.Key<?> key;

    public ContextElement(CoroutineContext.Key<?> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.key = key;
    }

    @Override
    public <R> R fold(R r, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        return CoroutineContext.Element.DefaultImpls.fold(this, r, operation);
    }

    /**
     * As a single element, the default lookup returns this element when the requested key equals
     * its own key, and null otherwise.
     */
    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        return CoroutineContext.Element.DefaultImpls.get(this, key);
    }

    @Override
    public CoroutineContext.Key<?> getKey() {
        return this.key;
    }

    /**
     * The default removal returns the empty context when the key matches this element's key, and
     * this element unchanged otherwise.
     */
    @Override
    public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
    }

    @Override
    public CoroutineContext plus(CoroutineContext applicationRules) {
        return CoroutineContext.Element.DefaultImpls.plus(this, applicationRules);
    }
}
