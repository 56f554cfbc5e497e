package com.garravel.android.aidl;

import android.os.IBinder;
import android.os.RemoteException;

import logging.ReportLogger;

/**
 * This base class is used to facilitate the communication with the MDM Agent
 * using Android Interface Definition language (AIDL).
 *
 * <p>This includes checking the response from the service and providing an appropriate message
 * to the service logger.</p>
 */
@SuppressWarnings("WeakerAccess")
public class CommandBase {
    private final ReportLogger logger = ReportLogger.getInstance();
    /**
     * Subclasses overwrite this label; it appears only in log text, e.g. "MDM Agent Config
     * response : Success".
     */
    protected String commandType = "command";
    private final String commandXML;

    // Generate a default command
    public CommandBase(String commandXML)
    {
        this.commandXML = commandXML;
    }


    /**
     * Method to check status of response.
     *
     * @param response object from service
     * @return <code>true</code> if command successful
     */
    protected boolean handleServiceResponse(ServiceResponse response) {
        // Check the response
        if (response != null) {
            // Is the response a success?
            if (response.getResponseCode() == ServiceResponse.SUCCESS) {
                // Yes
                logger.log(ReportLogger.infoLevel, this.getClass(), "MDM Agent " + commandType + " response : Success");
                // Only a non-null response whose code equals ServiceResponse.SUCCESS (0) counts as
                // success. Any other code, or a null response, returns false.
                return true;
            } else {
                // No. Log the response code and message
                logger.log(ReportLogger.infoLevel, this.getClass(), "MDM Agent " + commandType + " response : " + response.getResponseCode() + ":" + response.getResponseMessage());
            }
        } else {
            // Invalid response set
            logger.log(ReportLogger.infoLevel, this.getClass(), "MDM Agent " + commandType + " response : null");
        }
        // A null response arrives when the agent's reply carries a 0 presence flag, or from
        // IMDMAgentService.Default.
        return false;
    }

    /**
     * Send command to MDM Agent as an AIDL RPC.
     *
     * @param agentInterface This is the interface used by IPC communication with agent
     * @return <code>true</code> if command was successfully processed by Agent
     */
    public boolean runCommand(IBinder agentInterface) {
        boolean commandSuccess = false;

        // Serializes every call made through the same binder, including CommandRegister calls. A
        // null agentInterface throws NullPointerException here, before anything is sent.
        synchronized (agentInterface) {
            try {
                ServiceResponse response;
                // Send the command XML to the agent
                IMDMAgentService agentService = IMDMAgentService.Stub.asInterface(agentInterface);
                response = agentService.doCommand(commandXML);
                commandSuccess = this.handleServiceResponse(response);
            } catch (RemoteException ex) {
                // Only RemoteException is caught here; other runtime exceptions from the agent
                // call reach the caller.
                commandSuccess = false;
                logger.log(ReportLogger.warningLevel, this.getClass(), "MDM Agent command exception:" + ex.getMessage());
            }
        }
        return commandSuccess;
    }
}
