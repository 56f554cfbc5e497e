/*
 * Defines a source of int values with one shared instance, a PerThreadRandomSource created in the
 * static initializer before DELEGATE is built. The serializable Delegate holds no state and
 * forwards every call to that shared instance, so DELEGATE works wherever a RandomSource is
 * expected.
 */
package random;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.Serializable;

public abstract class RandomSource {
	
	private static final RandomSource activeSource;

	static {
		RandomSource activeSource1 = new PerThreadRandomSource();
		activeSource = activeSource1;
	}

	public abstract int nextValue();
	
	public static final Delegate DELEGATE = new Delegate((DefaultConstructorMarker) null);
	@SuppressWarnings("WeakerAccess")
	public static final class Delegate extends RandomSource implements Serializable {
		private Delegate() {}

		// The token only selects this constructor; its value is ignored.
		public Delegate(DefaultConstructorMarker token) {
			this();
		}

		@Override
		public int nextValue() {
			RandomSource instance = RandomSource.getInstance();
			return instance.nextValue();
		}
	}
	
	public static final RandomSource getInstance() {
		return activeSource;
	}
}
