package activityfilter;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Matches the activities held in its list of weak references.
 */
public class ActivityTracker implements ActivityFilter {

    /**
     * Created on the first getInstance call and never reset.
     */
    private static ActivityTracker instance;

    private List<WeakReference<Activity>> activities = new LinkedList<>();

    private ActivityTracker() {
    }

    public static ActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActivityTracker();
        }

        return instance;
    }

    @Override
    public boolean matches(Activity activity) {
        // Matching also drops references whose activity was collected, so the list shrinks as a
        // side effect of lookups.
        for (Iterator<WeakReference<Activity>> i = activities.iterator(); i.hasNext(); ) {
            WeakReference<Activity> ref = i.next();
            Activity trackedActivity = ref.get();
            if (trackedActivity == null) {
                // Garbage collected, need to clean up the reference.
                i.remove();
            } else {
                // Compares the tracked activity to the argument with equals.
                if (trackedActivity.equals(activity)) {
                    return true;
                }
            }
        }
        return false;
    }
}
