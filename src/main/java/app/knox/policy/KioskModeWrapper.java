/*
 * Logs and forwards kiosk-mode control to a KioskMode: enabling and disabling with a KioskSetting,
 * checking whether kiosk mode is on, and allowing or blocking hardware keys by key code. Lists
 * come back from the delegate unchanged.
 */
package app.knox.policy;

import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.kiosk.KioskSetting;

import java.util.List;

public class KioskModeWrapper extends BaseWrapper {

    private final KioskMode delegate;
    public KioskModeWrapper(KioskMode delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_KioskMode.";
    }

    public boolean isKioskModeEnabled() {
        log("isKioskModeEnabled()");
        return delegate.isKioskModeEnabled();
    }

    public List<Integer> getAllBlockedHardwareKeys2() {
        log("getAllBlockedHardwareKeys()");
        return delegate.getAllBlockedHardwareKeys();
    }

    public void enableKioskMode(KioskSetting kioskSetting) {
        // The contents of the KioskSetting are not logged; a null setting is passed straight to
        // the delegate.
        log("enableKioskMode. ");
        delegate.enableKioskMode(kioskSetting);
    }

    public void disableKioskMode(KioskSetting kioskSetting) {
        log("disableKioskMode. ");
        delegate.disableKioskMode(kioskSetting);
    }

    public List<Integer> allowHardwareKeys(List<Integer> eventKeyCode, boolean allow) {
        // Neither the key codes nor the allow flag are logged, and the returned list is the
        // delegate's own.
        log("allowHardwareKeys. ");
        return delegate.allowHardwareKeys(eventKeyCode, allow);
    }
}
