package features;

import app.ServiceContainer;

import com.garrobex.ema.service.core.utils.UnmanageReason;

import logging.ReportLogger;

/**
 * Processes the client unmanage command.
 */
public final class ClientUnmanager {

    /**
     * Logger
     */
    private static final ReportLogger logger = ReportLogger.getInstance();

    /**
     * ClientUnmanager constructor.
     */
    private ClientUnmanager() {
    }

    /**
     * Processes the client unmanage command, retrying once on failure.
     *
     * @param clientUnmanageType unmanage type, may be {@code null}
     * @return always {@code true}
     */
    public static boolean unmanageClient(UnmanageReason clientUnmanageType) {
        // There are at most two attempts. The second result is ignored and true is always
        // returned, so callers cannot tell whether the command went through.
        if (!sendUnmanage(clientUnmanageType)) {
            logger.log(ReportLogger.warningLevel, ClientUnmanager.class, "Client Unmanage command failed, trying again");
            sendUnmanage(clientUnmanageType);
        }
        return true;
    }

    /**
     * Sends the unmanage command.
     *
     * @param clientUnmanageType unmanage type, may be {@code null}
     * @return {@code true} if the command is sent successfully, {@code false} otherwise
     */
    private static boolean sendUnmanage(UnmanageReason clientUnmanageType) {
        // A null type sends a null message. Otherwise the type's value is sent as decimal text,
        // for example value 3 gives "3".
        final String stringMessage = clientUnmanageType!=null? Integer.toString(clientUnmanageType.getValue()):null;
        if (ServiceContainer.getInstance().createActivationCoordinator().unmanage(true, false, false, clientUnmanageType, stringMessage)) {
            logger.log(ReportLogger.infoLevel, ClientUnmanager.class, "Client Unmanage command has been successfully sent");
            return true;
        }
        return false;
    }
}
