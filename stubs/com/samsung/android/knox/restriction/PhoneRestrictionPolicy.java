package com.samsung.android.knox.restriction;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the Samsung Knox SDK's PhoneRestrictionPolicy on a device that has no Knox: policies are recorded in memory and read back.
public class PhoneRestrictionPolicy {

    private final Map<String, Object> values = new HashMap<>();

    public boolean allowIncomingMms(boolean enabled) {
        values.put("IncomingMms", enabled);
        return true;
    }

    public boolean allowIncomingSms(boolean enabled) {
        values.put("IncomingSms", enabled);
        return true;
    }

    public boolean allowOutgoingMms(boolean enabled) {
        values.put("OutgoingMms", enabled);
        return true;
    }

    public boolean allowOutgoingSms(boolean enabled) {
        values.put("OutgoingSms", enabled);
        return true;
    }

    public boolean blockMmsWithStorage(boolean enabled) {
        values.put("BlockMmsWithStorage", enabled);
        return true;
    }

    public boolean blockSmsWithStorage(boolean enabled) {
        values.put("BlockSmsWithStorage", enabled);
        return true;
    }

    public String getDisclaimerText() {
        return (String) values.getOrDefault("DisclaimerText", null);
    }

    public boolean getEmergencyCallOnly(boolean enabled) {
        return (Boolean) values.getOrDefault("EmergencyCallOnly", true);
    }

    public boolean isBlockMmsWithStorageEnabled() {
        return (Boolean) values.getOrDefault("BlockMmsWithStorage", false);
    }

    public boolean isBlockSmsWithStorageEnabled() {
        return (Boolean) values.getOrDefault("BlockSmsWithStorage", false);
    }

    public boolean isIncomingMmsAllowed() {
        return (Boolean) values.getOrDefault("IncomingMms", true);
    }

    public boolean isIncomingSmsAllowed() {
        return (Boolean) values.getOrDefault("IncomingSms", true);
    }

    public boolean isOutgoingMmsAllowed() {
        return (Boolean) values.getOrDefault("OutgoingMms", true);
    }

    public boolean isOutgoingSmsAllowed() {
        return (Boolean) values.getOrDefault("OutgoingSms", true);
    }

    public boolean isRCSEnabled(int value) {
        return (Boolean) values.getOrDefault("RCS" + ":" + value, true);
    }

    public boolean setDisclaimerText(String string) {
        values.put("DisclaimerText", string);
        return true;
    }

    public boolean setEmergencyCallOnly(boolean enabled) {
        values.put("EmergencyCallOnly", enabled);
        return true;
    }

    public int setRCSEnabled(int value, boolean enabled) {
        values.put("RCS" + ":" + value, enabled);
        return 0;
    }
}
