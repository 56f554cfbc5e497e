/*
 * Single-method predicate that decides whether a given Activity matches.
 */
package activityfilter;

import android.app.Activity;

public interface ActivityFilter {

    boolean matches(Activity activity);
}
