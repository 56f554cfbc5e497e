/*
 * Declares a single predicate that decides whether a given Action matches.
 */
package filters;

import com.solmetro.launcher.m.Action;

public interface Filter {

	public boolean matches(Action action);

}
