package app.knox.policy;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.os.Bundle;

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

    public boolean enableBluetooth(boolean enable, Bundle data) {
        log("enableBluetooth. " + enable);
        return delegate.enableBluetooth(enable, data);
    }

    public boolean isBluetoothEnabled2() {
        log("isBluetoothEnabled()");
        return delegate.isBluetoothEnabled();
    }

    public boolean enableNfc(boolean enable, Bundle data) {
        log("enableNFC. " + enable);
        return delegate.enableNFC(enable, data);
    }

    public boolean isNfcEnabled() {
        log("isNFCEnabled()");
        return delegate.isNFCEnabled();
    }

    public boolean enableUsbAccess(boolean enable, Bundle data) {
        log("enableUsbAccess. " + enable);
        return delegate.enableUsbAccess(enable, data);
    }

    public boolean isUsbAccessEnabled() {
        log("isUsbAccessEnabled()");
        return delegate.isUsbAccessEnabled();
    }

    public boolean setContactSharingEnabled(boolean enable) {
        log("setContactsSharingEnabled. " + enable);
        return delegate.setContactsSharingEnabled(enable);
    }

    public boolean isContactSharingEnabled() {
        log("isContactsSharingEnabled()");
        return delegate.isContactsSharingEnabled();
    }

    public boolean setUseSecureKeypad(boolean enable) {
        log("setUseSecureKeypad. " + enable);
        return delegate.setUseSecureKeypad(enable);
    }

    public boolean isSecureKeypadEnabled() {
        log("isUseSecureKeypadEnabled()");
        return delegate.isUseSecureKeypadEnabled();
    }

    public boolean enforceMultifactorAuthentication(boolean enforce) {
        log("enforceMultifactorAuthentication. " + enforce);
        return delegate.enforceMultifactorAuthentication(enforce);
    }

    public boolean isMultifactorAuthenticationEnabled() {
        log("isMultifactorAuthenticationEnforced()");
        return delegate.isMultifactorAuthenticationEnforced();
    }

    public boolean blockApp(String packageName) {
        log("blockApp. " + packageName);
        return delegate.blockApp(packageName);
    }

    public boolean unblockApp(String packageName) {
        log("unblockApp. " + packageName);
        return delegate.unblockApp(packageName);
    }
}
