package ccmode;

import app.security.CcModeHandler;

/**
 * Common Criteria (CC) mode for activation types that cannot set it: nothing is applied, and
 * the mode is reported as unsupported and off.
 */
public class NoOpCcModeGate extends CcModeHandler {

    @Override
    public void applyCcMode(boolean enableCcMode) {
    }

    @Override
    public boolean isCcModeSupported() {
        return false;
    }

    @Override
    public boolean isCcModeOn() {
        return false;
    }
}
