/*
 * Combines filters with logical OR: matches returns true at the first member filter that matches,
 * checked in constructor order, and false when none matches or none were given.
 */
package activityfilter;

import android.app.Activity;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class CompositeActivityFilter implements ActivityFilter {

    private List<ActivityFilter> filters = new LinkedList<>();

    public CompositeActivityFilter(ActivityFilter... filters) {
        this.filters.addAll(Arrays.asList(filters));
    }

    @Override
    public boolean matches(Activity activity) {
        for (ActivityFilter filter : filters) {
            if (filter.matches(activity)) {
                return true;
            }
        }
        return false;
    }
}
