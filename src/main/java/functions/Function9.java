package functions;

/**
 * An interface for lambda expressions that accept nine arguments.
 */
public interface Function9<P1, P2, P3, P4, P5, P6, P7, P8, P9, R> extends stdlib.Function<R> {

}
