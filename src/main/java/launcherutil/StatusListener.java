package launcherutil;

import rating.Severity;

/**
 * Supplies the current status of the other badge's source, read afresh on every call, so a badge
 * controller can compare its own status against it.
 */
public interface StatusListener {
    Severity getListener();
}
