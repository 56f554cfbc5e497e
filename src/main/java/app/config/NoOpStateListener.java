/*
 * PolicyStateHolder that does nothing: every query returns false, including isSupported, and every
 * policy call returns without effect.
 */
package app.config;

public class NoOpStateListener implements PolicyStateHolder {

    @Override
    public boolean isActive() {
        return false;
    }

    public boolean isEnabled() {
        return false;
    }

    @Override
    public void applyPolicy(PolicySettings policy) {

    }

    @Override
    public void reset() {

    }

    @Override
    public void updatePolicy(PolicySettings policy) {

    }

    @Override
    public boolean isSupported() {
        return false;
    }

    public void removePolicy(PolicySettings policySettings) {

    }

}
