/*
 * Turns whatever Random a subclass supplies into a source of full-range int values.
 */
package random;

import java.util.Random;

public abstract class RandomBackedSource extends RandomSource {

	public abstract Random getRandom();

	@Override
	public int nextValue() {
		return getRandom().nextInt();
	}
}
