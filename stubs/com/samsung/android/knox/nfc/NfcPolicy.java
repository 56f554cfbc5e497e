package com.samsung.android.knox.nfc;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the Samsung Knox SDK's NfcPolicy on a device that has no Knox: policies are recorded in memory and read back.
public class NfcPolicy {

    private final Map<String, Object> values = new HashMap<>();

    public boolean allowNFCStateChange(boolean enabled) {
        values.put("NFCStateChange", enabled);
        return true;
    }

    public boolean isNFCStarted() {
        return (Boolean) values.getOrDefault("NFC", true);
    }

    public boolean isNFCStateChangeAllowed() {
        return (Boolean) values.getOrDefault("NFCStateChange", true);
    }

    public boolean startNFC(boolean enabled) {
        values.put("NFC", enabled);
        return true;
    }
}
