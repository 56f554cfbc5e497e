package functions;

/**
 * Zero-argument counterpart of Function1 and Function2.
 */
public interface Function0<R> extends stdlib.Function<R> {
	/**
	 * Evaluates this function.
	 *
	 * @return result
	 */
	R apply();
}
