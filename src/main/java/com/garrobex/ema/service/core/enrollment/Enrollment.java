package com.garrobex.ema.service.core.enrollment;

/**
 * Runs a device activation. The activation-process mark is shared by every instance, so any caller
 * can ask whether an activation is under way.
 */
public class Enrollment {

    private static volatile boolean activationInProcess = false;

    public static boolean isActivationInProcess() {
        return activationInProcess;
    }

    public void setActivationProcessMark(boolean inProcess) {
        activationInProcess = inProcess;
    }
}
