/*
 * Wraps one RoamingPolicy and forwards four roaming switches (data, voice calls, sync and push),
 * each as a setter with a matching query. Every call is logged through the inherited logCall
 * before being delegated.
 */
package app.knox.policy;

import com.samsung.android.knox.restriction.RoamingPolicy;

public class RoamingPolicyAdapter extends KnoxPolicyWrapper {

    private final RoamingPolicy policy;

    public RoamingPolicyAdapter(RoamingPolicy policy) {
        this.policy = policy;
    }

    /**
     * Unlike the other adapters' setters, these return void, so a caller gets no success flag. The
     * log text has no space after the dot, for example "setRoamingData.true".
     */
    public void setRoamingData(boolean setRoamingData) {
        logCall("setRoamingData." + setRoamingData);
        policy.setRoamingData(setRoamingData);
    }

    /**
     * Each query reads the current value from the policy rather than echoing the last value set
     * through this adapter.
     */
    public boolean isRoamingDataEnabled() {
        logCall("isRoamingDataEnabled()");
        return policy.isRoamingDataEnabled();
    }

    public void setRoamingVoiceCalls(boolean setRoamingVoiceCalls) {
        logCall("setRoamingVoiceCalls." + setRoamingVoiceCalls);
        policy.setRoamingVoiceCalls(setRoamingVoiceCalls);
    }

    public boolean isRoamingVoiceCallsEnabled() {
        logCall("isRoamingVoiceCallsEnabled()");
        return policy.isRoamingVoiceCallsEnabled();
    }

    public void setRoamingSync(boolean setRoamingSync) {
        logCall("setRoamingSync." + setRoamingSync);
        policy.setRoamingSync(setRoamingSync);
    }

    public boolean isRoamingSyncEnabled() {
        logCall("isRoamingSyncEnabled()");
        return policy.isRoamingSyncEnabled();
    }

    public void setRoamingPush(boolean setRoamingPush) {
        logCall("setRoamingPush." + setRoamingPush);
        policy.setRoamingPush(setRoamingPush);
    }

    public boolean isRoamingPushEnabled() {
        logCall("isRoamingPushEnabled()");
        return policy.isRoamingPushEnabled();
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_RoamingPolicy.";
    }

}
