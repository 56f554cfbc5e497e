/*
 * Maps three activation states to fixed integer codes and back.
 */
package state;

public enum ActivationState {
    NOT_ACTIVATED(0),
    ACTIVATION_IN_PROGRESS(1),
    ACTIVATED(2);

    private final int mValue;

    ActivationState(int value) {
        mValue = value;
    }

    /**
     * Unknown codes fall back to NOT_ACTIVATED; for example 0, -1 and 7 all return NOT_ACTIVATED,
     * while 2 returns ACTIVATED.
     */
    public static ActivationState valueOf(int value) {
        if (value == ACTIVATED.mValue) {
            return ACTIVATED;
        }

        if (value == ACTIVATION_IN_PROGRESS.mValue) {
            return ACTIVATION_IN_PROGRESS;
        }

        return NOT_ACTIVATED;
    }

    public int getValue() {
        return mValue;
    }
}
