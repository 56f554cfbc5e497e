package com.solmetro.gd.appverification;

/**
 * Outcome of an application verification, passed on as its state code.
 */
public enum DeviceSecurityResult {
    NO_HARMFUL_APPS(0),
    HARMFUL_APPS_FOUND(1),
    VERIFY_APPS_DISABLED(2),
    UNSUPPORTED_DEVICE(3);

    private final int state;

    DeviceSecurityResult(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
