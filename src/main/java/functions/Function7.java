package functions;

/**
 * An interface for lambda expressions that accept seven arguments.
 */
public interface Function7<P1, P2, P3, P4, P5, P6, P7, R> extends stdlib.Function<R> {

}
