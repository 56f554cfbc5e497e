/*
 * Logs and forwards Bluetooth profile and discoverability calls to a BluetoothPolicy, the type
 * that DeviceManagerWrapper.getBluetoothPolicy returns, and passes each boolean result straight
 * back.
 */
package app.knox.policy;

import com.samsung.android.knox.bluetooth.BluetoothPolicy;

public class BluetoothPolicyWrapper extends BaseWrapper {

    private final BluetoothPolicy delegate;

    public BluetoothPolicyWrapper(BluetoothPolicy delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_BluetoothPolicy.";
    }

    public boolean setProfileState(boolean bluetoothProfile, int requestCode) {
        // The message lists requestCode before bluetoothProfile, the reverse of the parameter
        // order, so read the logs with that in mind.
        log("setProfileState. " + requestCode + ", " + bluetoothProfile);
        return delegate.setProfileState(bluetoothProfile, requestCode);
    }

    public boolean setDiscoverableState(boolean discoverie) {
        log("setDiscoverableState. " + discoverie);
        return delegate.setDiscoverableState(discoverie);
    }

    public boolean isProfileEnabled(int bluetoothProfileId) {
        log("isProfileEnabled: " + bluetoothProfileId);
        return delegate.isProfileEnabled(bluetoothProfileId);
    }

    public boolean isDiscoverableEnabled2() {
        log("isDiscoverableEnabled()");
        return delegate.isDiscoverableEnabled();
    }
}
