/*
 * Declares one method that hands callers a LauncherListener.
 */
package launcherutil;

import listener.LauncherListener;

public interface ListenerProvider {
	LauncherListener getListener();
}
