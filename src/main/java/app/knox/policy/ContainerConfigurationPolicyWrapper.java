package app.knox.policy;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.Signature;

import com.samsung.android.knox.container.ContainerConfigurationPolicy;

import java.util.List;

/**
 * Logging pass-through to the container's ContainerConfigurationPolicy: the admin's cross-profile intent filters
 * and the container's external storage access.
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

    public boolean resetPassword() {
        log("resetPassword");
        return delegate.resetPassword();
    }

    public boolean clearCrossProfileIntentFilters(ComponentName admin) {
        log("clearCrossProfileIntentFilters. " + admin);
        return delegate.clearCrossProfileIntentFilters(admin);
    }

    public boolean addCrossProfileIntentFilter(ComponentName admin, IntentFilter filter, int flags) {
        log("addCrossProfileIntentFilter. " + admin + ", " + flags);
        return delegate.addCrossProfileIntentFilter(admin, filter, flags);
    }

    public boolean enableExternalStorage(boolean enable) {
        log("enableExternalStorage. " + enable);
        return delegate.enableExternalStorage(enable);
    }

    public boolean isExternalStorageEnabled() {
        log("isExternalStorageEnabled()");
        return delegate.isExternalStorageEnabled();
    }

    public List<String> getExternalStorageWhiteListPackages() {
        log("getExternalStorageWhiteListPackages()");
        return delegate.getExternalStorageWhiteListPackages();
    }

    public boolean addExternalStoragePackage(String packageName, Signature[] signatures) {
        log("addExternalStoragePackage. " + packageName);
        return delegate.addExternalStoragePackage(packageName, signatures);
    }

    public boolean removeExternalStoragePackage(String packageName) {
        log("removeExternalStoragePackage. " + packageName);
        return delegate.removeExternalStoragePackage(packageName);
    }

    public boolean clearExternalStorageWhitelist() {
        log("clearExternalStorageWhitelist()");
        return delegate.clearExternalStorageWhitelist();
    }
}
