package app.knox.policy;

import android.content.ComponentName;

import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;

/**
 * Logging pass-through to DeviceSecurityPolicy for the admin's device encryption requirement.
 */
public class DeviceEncryptionWrapper extends BaseWrapper {

    private final DeviceSecurityPolicy delegate;

    public DeviceEncryptionWrapper(DeviceSecurityPolicy delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_DeviceSecurityPolicy.";
    }

    public boolean getRequireDeviceEncryption(ComponentName admin) {
        log("getRequireDeviceEncryption. " + admin);
        return delegate.getRequireDeviceEncryption(admin);
    }

    public boolean setRequireDeviceEncryption(ComponentName admin, boolean required) {
        log("setRequireDeviceEncryption. " + admin + ", " + required);
        return delegate.setRequireDeviceEncryption(admin, required);
    }

    public boolean setEncryptionPermitted(boolean permitted) {
        log("setEncryptionPermitted. " + permitted);
        return delegate.setEncryptionPermitted(permitted);
    }
}
