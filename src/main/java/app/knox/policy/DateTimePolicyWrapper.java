package app.knox.policy;

import com.samsung.android.knox.datetime.DateTimePolicy;

/**
 * Logs each Knox DateTimePolicy call: whether the user may change date and time, and automatic (network) time.
 */
public class DateTimePolicyWrapper extends KnoxPolicyWrapper {

    private final DateTimePolicy dateTimePolicy;

    public DateTimePolicyWrapper(DateTimePolicy dateTimePolicy) {
        this.dateTimePolicy = dateTimePolicy;
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_DateTimePolicy.";
    }

    public boolean isDateTimeChangeEnabled() {
        logCall("isDateTimeChangeEnabled()");
        return dateTimePolicy.isDateTimeChangeEnabled();
    }

    public boolean setDateTimeChangeEnabled(boolean enable) {
        logCall("setDateTimeChangeEnabled. " + enable);
        return dateTimePolicy.setDateTimeChangeEnabled(enable);
    }

    public boolean getAutomaticTime2() {
        logCall("getAutomaticTime()");
        return dateTimePolicy.getAutomaticTime();
    }

    public boolean isAutomaticTimeEnabled() {
        return getAutomaticTime2();
    }

    public boolean setAutomaticTime(boolean enable) {
        logCall("setAutomaticTime. " + enable);
        return dateTimePolicy.setAutomaticTime(enable);
    }
}
