package app.knox.policy;

import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;

/**
 * Logging pass-through to DeviceSecurityPolicy: the device wipe, the Knox serial number and the sales code.
 */
public class DeviceSecurityPolicyWrapper extends BaseWrapper {

    private final DeviceSecurityPolicy delegate;

    public DeviceSecurityPolicyWrapper(DeviceSecurityPolicy delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_DeviceSecurityPolicy.";
    }

    public boolean wipeDevice(int flags) {
        log("wipeDevice. " + flags);
        return delegate.wipeDevice(flags);
    }

    public String readSerialNumber() {
        log("getSerialNumber()");
        return delegate.getSerialNumber();
    }

    public String getSalesCode2() {
        log("getSalesCode()");
        return delegate.getSalesCode();
    }
}
