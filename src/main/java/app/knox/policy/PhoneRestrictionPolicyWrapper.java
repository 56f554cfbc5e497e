/*
 * Wraps a Knox PhoneRestrictionPolicy covering SMS, MMS, RCS, emergency-only calling and
 * disclaimer text. Each method logs its name and arguments through the inherited logCall, then
 * returns the policy's result unchanged. Getters whose names end in 2 log the name without the
 * suffix.
 */
package app.knox.policy;

import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;

public class PhoneRestrictionPolicyWrapper extends KnoxPolicyWrapper {

    private final PhoneRestrictionPolicy phoneRestrictionPolicy;

    public PhoneRestrictionPolicyWrapper(PhoneRestrictionPolicy phoneRestrictionPolicy) {
        this.phoneRestrictionPolicy = phoneRestrictionPolicy;
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_PhoneRestrictionPolicy.";
    }

    public boolean blockMmsWithStorage(boolean smsText) {
        logCall("blockMmsWithStorage. " + smsText);
        return phoneRestrictionPolicy.blockMmsWithStorage(smsText);
    }

    public boolean isIncomingSmsAllowed2() {
        logCall("isIncomingSmsAllowed()");
        return phoneRestrictionPolicy.isIncomingSmsAllowed();
    }

    /**
     * Outgoing and incoming SMS and MMS are each set by a separate call, and each call logs its
     * own flag.
     */
    public boolean allowOutgoingSms(boolean flag) {
        logCall("allowOutgoingSms. " + flag);
        return phoneRestrictionPolicy.allowOutgoingSms(flag);
    }

    public boolean isIncomingMmsAllowed2() {
        logCall("isIncomingMmsAllowed()");
        return phoneRestrictionPolicy.isIncomingMmsAllowed();
    }

    public boolean isBlockSmsWithStorageEnabled2() {
        logCall("isBlockSmsWithStorageEnabled()");
        return phoneRestrictionPolicy.isBlockSmsWithStorageEnabled();
    }

    public boolean allowOutgoingMms(boolean isAllowing) {
        logCall("allowOutgoingMms. " + isAllowing);
        return phoneRestrictionPolicy.allowOutgoingMms(isAllowing);
    }

    /**
     * Returns the policy's int result, unlike the boolean setters here. Both the SIM slot number
     * and the flag are logged.
     */
    public int setRCSEnabled(int simSlotNumber, boolean isEnabled) {
        logCall("setRCSEnabled. " + simSlotNumber + ", " + isEnabled);
        return phoneRestrictionPolicy.setRCSEnabled(simSlotNumber, isEnabled);
    }

    public boolean setEmergencyCallOnly(boolean emergencyOnly) {
        logCall("setEmergencyCallOnly. " + emergencyOnly);
        return phoneRestrictionPolicy.setEmergencyCallOnly(emergencyOnly);
    }

    public boolean allowIncomingSms(boolean allow) {
        logCall("allowIncomingSms. " + allow);
        return phoneRestrictionPolicy.allowIncomingSms(allow);
    }

    public boolean isBlockMmsWithStorageEnabled() {
        logCall("isBlockMmsWithStorageEnabled()");
        return phoneRestrictionPolicy.isBlockMmsWithStorageEnabled();
    }

    /**
     * The argument b is logged and forwarded as given, and its meaning is left to the policy.
     */
    public boolean getEmergencyCallOnly(boolean b) {
        logCall("getEmergencyCallOnly. " + b);
        return phoneRestrictionPolicy.getEmergencyCallOnly(b);
    }

    public boolean allowIncomingMms(boolean allow) {
        logCall("allowIncomingMms. " + allow);
        return phoneRestrictionPolicy.allowIncomingMms(allow);
    }

    /**
     * The full disclaimer text is written into the debug line.
     */
    public boolean setDisclaimerText(String text) {
        logCall("setDisclaimerText. " + text);
        return phoneRestrictionPolicy.setDisclaimerText(text);
    }

    /**
     * Logged with a colon after the name, unlike the dot used by the other argument logs.
     */
    public boolean isRCSEnabled(int simSlotNumber) {
        logCall("isRCSEnabled: " + simSlotNumber);
        return phoneRestrictionPolicy.isRCSEnabled(simSlotNumber);
    }

    public String getDisclaimerText() {
        logCall("getDisclaimerText");
        return phoneRestrictionPolicy.getDisclaimerText();
    }

    public boolean blockSmsWithStorage(boolean allow) {
        logCall("blockSmsWithStorage. " + allow);
        return phoneRestrictionPolicy.blockSmsWithStorage(allow);
    }

    public boolean isOutgoingSmsAllowed() {
        logCall("isOutgoingSmsAllowed()");
        return phoneRestrictionPolicy.isOutgoingSmsAllowed();
    }

    public boolean isOutgoingMmsAllowed() {
        logCall("isOutgoingMmsAllowed()");
        return phoneRestrictionPolicy.isOutgoingMmsAllowed();
    }
}
