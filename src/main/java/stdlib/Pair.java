/*
 * Holds two immutable values with value-based equality: equals and hashCode both use the two
 * components, and either may be null. component1 and component2 return the same values as getFirst
 * and getSecond, and toString prints them as "(first, second)".
 */
package stdlib;

import java.io.Serializable;

public final class Pair<A, B> implements Serializable {

    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Pair)) {
            return false;
        }
        Pair pair = (Pair) other;
        // areEqual treats two nulls as equal, so (null, x) equals (null, x).
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.first, pair.first)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.second, pair.second)) {
            return false;
        }
        return true;
    }

    /**
     * The first hash is multiplied by 31 and the second added, e.g. hashes 3 and 5 give 3*31+5 =
     * 98; a null slot contributes 0, so (null, null) hashes to 0.
     */
    public int hashCode() {
        int result;
        A a = this.first;
        int i = 0;
        if (a != null) {
            result = a.hashCode();
        } else {
            result = 0;
        }
        int i2 = result * 31;
        B b = this.second;
        if (b != null) {
            i = b.hashCode();
        }
        return i2 + i;
    }

    /**
     * The second value.
     *
     * @return The value for the pair.
     */
    public final B getSecond() {
        return this.second;
    }

    /**
     * The first value.
     *
     * @return The value for the pair.
     */
    public final A getFirst() {
        return this.first;
    }

    /** @return The component "second" of this. */
    public final B component2() {
        return getSecond();
    }

    /** @return The component "first" of this. */
    public final A component1() {
        return getFirst();
    }

    public java.lang.String toString() {
        return "(" + this.first + ", " + this.second + ")";
    }
}
