/*
 * Closed int range from first to last with step 1, built on IntProgression. The static block
 * creates a Companion and an empty 1..0 range and keeps neither. All empty ranges count as equal
 * and hash to -1.
 */
package ranges;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.IntProgression;

public final class IntRange extends IntProgression {

    static {
        new Companion(null);
        new IntRange(1, 0);
    }

    public IntRange(int first, int last) {
        super(first, last, 1);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof IntRange) {
            // Two ranges are equal when both are empty or when their bounds match, so 5..1 equals
            // 3..0.
            if (!isEmpty() || !((IntRange) other).isEmpty()) {
                if (getFirst() != ((IntRange) other).getFirst() || getLast() != ((IntRange) other).getLast()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // For 2..4 the hash is 31 * 2 + 4 = 66. Every empty range gives -1, which keeps hashing
        // consistent with equals.
        return isEmpty() ? -1 : (31 * getFirst()) + getLast();
    }

    public boolean contains(int i) {
        // For an empty range no i can satisfy both tests, so contains is always false.
        return getFirst() <= i && i <= getLast();
    }

    @Override
    public boolean isEmpty() {
        return getFirst() > getLast();
    }

    @Override
    public String toString() {
        // Prints the bounds even when empty, for example "1..0".
        return getFirst() + ".." + getLast();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
