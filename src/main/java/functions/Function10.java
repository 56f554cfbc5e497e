package functions;

/**
 * An interface for lambda expressions that accept ten arguments.
 */
public interface Function10<P1, P2, P3, P4, P5, P6, P7, P8, P9, P10, R> extends stdlib.Function<R> {

}
