package functions;

/**
 * An interface for lambda expressions that accept eight arguments.
 */
public interface Function8<P1, P2, P3, P4, P5, P6, P7, P8, R> extends stdlib.Function<R> {

}
