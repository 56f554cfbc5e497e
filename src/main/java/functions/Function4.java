package functions;

/**
 * An interface for lambda expressions that accept four arguments.
 */
public interface Function4<P1, P2, P3, P4, R> extends stdlib.Function<R> {

}
