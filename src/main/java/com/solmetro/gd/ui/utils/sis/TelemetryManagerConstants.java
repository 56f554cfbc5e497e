package com.solmetro.gd.ui.utils.sis;

/**
 * Answers of the user to the telemetry primer screen; SdkBootstrap assigns the values at start.
 */
public final class TelemetryManagerConstants {
    public static int PRIMER_WAITING_FOR_USER_ACTION;
    public static int PRIMER_AGREED;
    public static int PRIMER_MAY_BE_LATER;
    public static int PRIMER_DISAGREED_WITH_NEVER_ASK_AGAIN;
}
