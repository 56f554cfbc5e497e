package app.config;

/**
 * Always reports inactive and disabled, and ignores every policy call.
 */
public class NoOpStateListener implements PolicyStateHolder {

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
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
    public void removePolicy(PolicySettings policySettings) {

    }

}
