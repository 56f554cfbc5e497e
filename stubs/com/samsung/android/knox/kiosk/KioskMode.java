package com.samsung.android.knox.kiosk;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the Samsung Knox SDK's KioskMode on a device that has no Knox: the kiosk state and the blocked
// hardware keys are kept in memory, and each enable/disable is answered with its result broadcast.
public class KioskMode {

    private final Context context;
    private boolean enabled;
    private final List<Integer> blockedKeys = new ArrayList<>();

    public KioskMode(Context context) {
        this.context = context;
    }

    public void enableKioskMode(KioskSetting kioskSetting) {
        enabled = true;
        sendResult("com.samsung.android.knox.intent.action.ENABLE_KIOSK_MODE_RESULT");
    }

    public void disableKioskMode(KioskSetting kioskSetting) {
        enabled = false;
        sendResult("com.samsung.android.knox.intent.action.DISABLE_KIOSK_MODE_RESULT");
    }

    public boolean isKioskModeEnabled() {
        return enabled;
    }

    /** Returns the key codes whose state was changed. */
    public List<Integer> allowHardwareKeys(List<Integer> keyCodes, boolean allow) {
        for (Integer keyCode : keyCodes) {
            if (allow) {
                blockedKeys.remove(keyCode);
            } else if (!blockedKeys.contains(keyCode)) {
                blockedKeys.add(keyCode);
            }
        }
        return new ArrayList<>(keyCodes);
    }

    public List<Integer> getAllBlockedHardwareKeys() {
        return new ArrayList<>(blockedKeys);
    }

    private void sendResult(String action) {
        Intent intent = new Intent(action);
        intent.putExtra("com.samsung.android.knox.intent.extra.KIOSK_RESULT", 0);
        context.sendBroadcast(intent);
    }
}
