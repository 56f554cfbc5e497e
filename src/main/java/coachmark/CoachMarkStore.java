/*
 * Tracks which coach marks have been shown as integer ids in a static set that is loaded lazily
 * and saved through the launcher config. If the load returns null, the set is reset to an empty
 * one and saved. The public methods are synchronized on the class.
 */
package coachmark;

import com.solmetro.launcher.config.LauncherConfig;
import launcherutil.GdLogger;

import java.util.HashSet;

public class CoachMarkStore {
	private static HashSet<Integer> marks;
	
	private static void save () {
		if (marks != null) {
			if (!LauncherConfig.saveCoachMarksSeen(marks)) {
				GdLogger.logDebugTagged(CoachMarkStore.class, "LAUNCHER_LIB", "Can't save coach marks");
			}
		}
	}
	
	private static HashSet<Integer> loadMarks () {
		if (marks == null) {
			if ((marks = LauncherConfig.getCoachMarksSeen()) == null) {
				GdLogger.logDebugTagged(CoachMarkStore.class, "LAUNCHER_LIB", "Can't load coach marks, resetting");
				clear();
			}
		}
		return marks;
	}
	
	public static synchronized boolean shouldShow(int m) {
		return !loadMarks().contains(m);
	}
	
	public static synchronized void clear() {
		marks = new HashSet<Integer>();
		save();
	}
	
	public static synchronized void markShown(int m) {
		// add returns false for an id that is already present, so marking the same id again skips
		// the save.
		if (loadMarks().add(m)) {
			save();
		}
	}

}
