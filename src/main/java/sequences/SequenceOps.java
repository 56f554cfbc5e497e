/*
 * Drains a sequence's iterator into collections, keeping iteration order and duplicates.
 */
package sequences;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

class SequenceOps extends SequenceBase {
    public static final <T> List<T> toList(Sequence<? extends T> sequence) {
        Intrinsics.checkNotNull(sequence, "<this>");
        return toCollection(sequence, new ArrayList<>());
    }

    public static <T> List<T> toSortedList(Sequence<? extends T> sequence) {
        Intrinsics.checkNotNull(sequence, "<this>");
        // The list is built in iteration order and then passed to
        // CollectionsKt.optimizeReadOnlyList, which for sizes 0 and 1 gives the Kotlin empty or
        // single-element list.
        return CollectionsKt.optimizeReadOnlyList(toList(sequence));
    }

    public static final <T, C extends Collection<? super T>> C toCollection(Sequence<? extends T> sequence, C destination) {
        Intrinsics.checkNotNull(sequence, "<this>");
        Intrinsics.checkNotNull(destination, "destination");
        // The destination passed in is filled and returned itself, and a OnceSequence is used up
        // by this call.
        Iterator<? extends T> it = sequence.iterator();
        while (it.hasNext()) {
            T next = it.next();
            destination.add(next);
        }
        return destination;
    }
}
