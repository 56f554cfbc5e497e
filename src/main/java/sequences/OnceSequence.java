/*
 * Guards a sequence so that only one iterator() call, across all threads, ever reaches it.
 */
package sequences;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public final class OnceSequence<T> implements Sequence<T> {
    private final AtomicReference<Sequence<T>> ref;

    @SuppressWarnings("unchecked")
    public OnceSequence(Sequence<? extends T> sequence) {
        Intrinsics.checkNotNull(sequence, "sequence");
        this.ref = new AtomicReference<>((Sequence<T>) sequence);
    }

    @Override // sequences.Sequence
    public Iterator<T> iterator() {
        // getAndSet(null) is atomic, so of two racing calls exactly one receives the wrapped
        // sequence, and the other and every later call throw IllegalStateException.
        Sequence<T> andSet = this.ref.getAndSet(null);
        if (andSet != null) {
            return andSet.iterator();
        }
        throw new IllegalStateException("This sequence can be consumed only once.");
    }
}
