package functions;

/**
 * An interface for lambda expressions that accept five arguments.
 */
public interface Function5<P1, P2, P3, P4, P5, R> extends stdlib.Function<R> {

}
