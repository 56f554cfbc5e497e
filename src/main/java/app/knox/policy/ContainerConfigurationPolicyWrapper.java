package app.knox.policy;

import android.content.ComponentName;
import android.content.IntentFilter;

import com.samsung.android.knox.container.ContainerConfigurationPolicy;

/**
 * Logging pass-through to the container's ContainerConfigurationPolicy: the admin's cross-profile intent filters.
 */
public class ContainerConfigurationPolicyWrapper extends BaseWrapper {

    private final ContainerConfigurationPolicy delegate;

    public ContainerConfigurationPolicyWrapper(ContainerConfigurationPolicy delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_ContainerConfigurationPolicy.";
    }

    public boolean clearCrossProfileIntentFilters(ComponentName admin) {
        log("clearCrossProfileIntentFilters. " + admin);
        return delegate.clearCrossProfileIntentFilters(admin);
    }

    public boolean addCrossProfileIntentFilter(ComponentName admin, IntentFilter filter, int flags) {
        log("addCrossProfileIntentFilter. " + admin + ", " + flags);
        return delegate.addCrossProfileIntentFilter(admin, filter, flags);
    }
}
