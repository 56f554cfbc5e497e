package w4;

import functions.Operation2;

import kotlin.jvm.internal.Intrinsics;

/**
 * Base for a single ApplicationRules element identified by its key. Fold, get, minusKey and plus
 * all delegate to Element.DefaultImpls.
 */
public abstract class ContextElement implements ApplicationRules.Element {
    private final ApplicationRules.Key<?> key;

    public ContextElement(ApplicationRules.Key<?> key) {
        // A null key is rejected here, so getKey never returns null.
        Intrinsics.checkNotNullParameter(key, "key");
        this.key = key;
    }

    @Override
    public <R> R fold(R r, Operation2<? super R, ? super ApplicationRules.Element, ? extends R> operation) {
        return ApplicationRules.Element.DefaultImpls.fold(this, r, operation);
    }

    @Override
    public <E extends ApplicationRules.Element> E get(ApplicationRules.Key<E> key) {
        return ApplicationRules.Element.DefaultImpls.get(this, key);
    }

    @Override
    public ApplicationRules.Key<?> getKey() {
        return this.key;
    }

    @Override
    public ApplicationRules minusKey(ApplicationRules.Key<?> key) {
        return ApplicationRules.Element.DefaultImpls.minusKey(this, key);
    }

    @Override
    public ApplicationRules plus(ApplicationRules applicationRules) {
        return ApplicationRules.Element.DefaultImpls.plus(this, applicationRules);
    }
}
