package listener;

/**
 * Listener for the launcher, as handed out by a ListenerProvider.
 */
public interface LauncherListener {
}
