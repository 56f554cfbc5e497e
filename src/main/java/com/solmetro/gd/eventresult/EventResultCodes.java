package com.solmetro.gd.eventresult;

/**
 * What a GD text widget does with a touch or drag event after the DLP helper has seen it:
 * refuse it (code 0), take it as consumed (code 1) or give it the default handling (code 2).
 */
public enum EventResultCodes {
    DLP_ACTION_SUPRESS(0),
    DLP_ACTION_HANDLED(1),
    DLP_ACTION_NONE(2);

    private final int code;

    EventResultCodes(int code) {
        this.code = code;
    }

    public static int codeOf(EventResultCodes result) {
        return result.code;
    }
}
