package com.garravel.android.aidl;

import android.os.IBinder;

import logging.ReportLogger;

/**
 * A command that is intended to just be processed by the AgentService and not send an XML containing any necessary command.
 */
@SuppressWarnings("WeakerAccess")
public class CommandRegister extends CommandBase {
    private final ReportLogger logger = ReportLogger.getInstance();
    final RegisterRequest registerRequest;

    public CommandRegister(RegisterRequest registerRequest) {
        // No XML is sent. doRegister carries the RegisterRequest instead, and commandType switches
        // the log label to "Config".
        super(null);
        this.registerRequest = registerRequest;
        this.commandType = "Config";
    }


    /**
     * This is the command to just be performed be the Agent.
     *
     * @param agentInterface is the binder that is used for IPC.
     * @return indicates that the command was successfully received.
     */
    @Override
    public synchronized boolean runCommand(IBinder agentInterface) {
        // Not sending a command so just invoke the MDM Agent service to perform
        // the task
        boolean commandSuccess = false;
        // Locks the same binder as CommandBase.runCommand, so register and command calls on one
        // binder never overlap.
        synchronized (agentInterface) {
            try {
                ServiceResponse response;
                // Handle a request for a register object
                IMDMAgentService agentService = IMDMAgentService.Stub.asInterface(agentInterface);
                response = agentService.doRegister(registerRequest);
                commandSuccess = this.handleServiceResponse(response);
            } catch (Exception ex) {
                // Any exception, not only RemoteException, is logged and turned into false.
                logger.log(ReportLogger.warningLevel, this.getClass(), "MDM Agent Config exception:" + ex.getMessage());
                commandSuccess = false;
            }
        }
        return commandSuccess;
    }
}
