package enrollment;

import app.ServiceContainer;

import com.garrobex.ema.service.persistence.DbEnum;

import platform.PlatformException;

import logging.ReportLogger;

/**
 * Applies the IT policy (MisaBex) retrieved during enrollment and resets its state once the
 * activation has finished.
 */
public class PolicyHandler {
    private final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Schedules applying the IT policy just retrieved from the server for this activation.
     */
    void applyMisaBex(String operationType) {
        logger.log(ReportLogger.infoLevel, PolicyHandler.class, "Apply IT policy for activation type " + operationType);
        try {
            ServiceContainer.getInstance().getPolicyApplier().reapplyMisaBex();
        } catch (PlatformException e) {
            logger.logException(e);
        }
    }

    /**
     * Resets the IT policy signatures, so the next policy sync applies the server's policy afresh.
     */
    void resetPolicyState() {
        ServiceContainer.getInstance().getDb().resetSignatures(DbEnum.IT_POLICY);
    }
}
