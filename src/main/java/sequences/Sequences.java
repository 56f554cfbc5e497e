/*
 * Public entry point whose two methods just forward to the inherited static helpers in SequenceOps
 * and SequenceBuilder.
 */
package sequences;

import java.util.Iterator;
import java.util.List;

public final class Sequences extends SequenceOps {
    public static <T> List<T> toSortedList(Sequence<? extends T> sequence) {
        return SequenceOps.toSortedList(sequence);
    }

    public static <T> Sequence<T> asSequence(Iterator<? extends T> iterator) {
        return SequenceBuilder.asSequence(iterator);
    }
}
