/*
 * Names the security events that can be reported; each constant carries the action string that
 * SecurityEventTracker sends to analytics.
 */
package security;

public enum SecurityEvent {

    ACTION_DEVICE_WAKEUP("DEVICE_WAKEUP"),
    ACTION_DEVICE_UNLOCKED("DEVICE_UNLOCKED"),
    ACTION_DEVICE_FAILED_UNLOCKED_ATTEMPT("DEVICE_FAILED_UNLOCK_ATTEMPT"),
    ACTION_WORKSPACE_UNLOCKED("DEVICE_WORKSPACE_UNLOCKED"),
    ACTION_WORKSPACE_FAILED_UNLOCKED_ATTEMPT("DEVICE_FAILED_WORKSPACE_UNLOCK_ATTEMPT"),
    ACTION_DEVICE_OTHER_SECURITY_EVENT("DEVICE_OTHER_SECURITY_EVENT");

    /**
     * Fixed per constant when it is created and returned unchanged by getAction.
     */
    private final String mAction;

    SecurityEvent(final String pAction) {
        mAction = pAction;
    }

    /**
     * @return action string for the instance.
     */
    public String getAction() {
        return mAction;
    }
}
