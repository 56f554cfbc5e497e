package com.garrobex.ema.service.core.enrollment;

import app.device2.NetworkException;

import com.garrobex.ema.ui.task_manager.ReturnData;
import com.garrobex.emalib.bdmitransport.MDMInterface;
import com.garrobex.emalib.util.MdmException;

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

    /**
     * Completes a migration on the destination server: the device checks in there through the
     * session built from its new credentials. A refusal by the server becomes an unsuccessful
     * result with the server's message.
     */
    public ReturnData reEnrollment(MDMInterface session) throws NetworkException {
        try {
            session.performCheckIn();
            return new ReturnData(true);
        } catch (MdmException e) {
            return new ReturnData(false, e.getMessage());
        }
    }
}
