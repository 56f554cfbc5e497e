package functions;

/**
 * An interface for lambda expressions that accept one argument.
 */
public interface Function1<P1, R> extends stdlib.Function<R> {

	/**
	 * Evaluates this function.
	 *
	 * @param x1	first argument
	 * @return    result
	 */
	R apply(P1 x1);
}
