package filters;

import com.solmetro.launcher.m.hodor_2;

public interface Filter {

	/**
	 * MatchingFilter returns true for any action it does not inspect.
	 */
	public boolean matches(hodor_2 action);

}
