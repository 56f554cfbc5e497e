/*
 * Builds a Pair from its two arguments, keeping their order.
 */
package stdlib;

public final class TuplesKt {

    public static final <A, B> Pair<A, B> to(A a, B b) {
        return new Pair<>(a, b);
    }
}
