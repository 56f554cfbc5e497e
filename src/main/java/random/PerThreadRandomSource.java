/*
 * Supplies random values from a Random kept per thread in a RandomHolder, and checks that the
 * stored instance is not null.
 */
package random;

import kotlin.jvm.internal.Intrinsics;

import java.util.Random;

public final class PerThreadRandomSource extends RandomBackedSource {
	private final RandomHolder randoms = new RandomHolder();

	@Override
	public Random getRandom() {
		Object implStorage = randoms.get();
		Intrinsics.checkNotNull(implStorage, "implStorage.get()");
		return (Random) implStorage;
	}
}
