/*
 * Static helpers that wrap sequences and iterators so they can be iterated at most once.
 */
package sequences;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;

class SequenceBuilder extends SequenceCore {
    @SuppressWarnings("unchecked")
    public static final <T> Sequence<T> constrainedOnce(Sequence<? extends T> sequence) {
        Intrinsics.checkNotNull(sequence, "<this>");
        // An existing OnceSequence is returned as it is, so repeated guarding never nests
        // wrappers.
        return !(sequence instanceof OnceSequence) ? new OnceSequence<>(sequence) : (Sequence<T>) sequence;
    }

    public static <T> Sequence<T> asSequence(final Iterator<? extends T> iterator) {
        Intrinsics.checkNotNull(iterator, "<this>");
        // An iterator can be walked only once, so a second iterator() call throws rather than
        // handing back the half-used iterator.
        return constrainedOnce(new Sequence<T>() {
            @Override // sequences.Sequence
            @SuppressWarnings("unchecked")
            public Iterator<T> iterator() {
                return (Iterator<T>) iterator;
            }
        });
    }
}
