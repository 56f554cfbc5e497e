package functions;

/**
 * An interface for lambda expressions that accept six arguments.
 */
public interface Function6<P1, P2, P3, P4, P5, P6, R> extends stdlib.Function<R> {

}
