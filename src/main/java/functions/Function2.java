package functions;

/**
 * An interface for lambda expressions that accept two arguments.
 */
public interface Function2<P1, P2, R> extends stdlib.Function<R> {

	/**
	 * Evaluates this function.
	 *
	 * @param x1	first argument
	 * @param x2	second argument
	 * @return    result
	 */
	R apply(P1 x1, P2 x2);
}
