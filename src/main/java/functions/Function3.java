package functions;

/**
 * An interface for lambda expressions that accept three arguments.
 */
public interface Function3<P1, P2, P3, R> extends stdlib.Function<R> {

}
