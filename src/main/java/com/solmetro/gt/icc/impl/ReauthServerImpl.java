/*
 * Sends reauthentication results through an IccManager and registers the server-side listener on
 * it. setIccManager and setListener may come in either order; whichever runs second hands the
 * listener to the manager, and a ListenerAlreadySetException from the manager is only logged.
 */
package com.solmetro.gt.icc.impl;

import com.solmetro.gt.icc.GTServicesException;
import com.solmetro.gt.icc.ListenerAlreadySetException;
import com.solmetro.gt.icc.ReauthServer;
import com.solmetro.gt.icc.ReauthServerListener;
import com.solmetro.gt.ndkproxy.icc.IccManager;
import com.solmetro.gt.ndkproxy.icc.reauth.server.ReauthResponseToSend;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.utils.LogUtils;

public final class ReauthServerImpl implements ReauthServer {
    private static final String TAG = ReauthServerImpl.class.getSimpleName();

    private IccManager _iccManager;

    private ReauthServerListener _listener;

    public ReauthServerImpl() {
        GTLog.DBGPRINTF(16, TAG, "ActivationDelegationServerImpl() IN\n");

        GTLog.DBGPRINTF(16, TAG, "ActivationDelegationServerImpl() OUT\n");
    }

    @Override
    public void sendReauthResult(String appId, int operationId, int result, boolean bIbcaker) throws GTServicesException {
        GTLog.DBGPRINTF(16, TAG, " sendReauthResult() processing right away\n");
        try {
            this._iccManager.sendReauthResponse(ReauthResponseToSend.create(appId, operationId, result, bIbcaker));
        } catch (GTServicesException exception) {
            GTLog.DBGPRINTF(12, TAG, " sendReauthResult() GTServicesException:\n");
            LogUtils.logStackTrace(exception);
            throw exception;
        }

    }

    public synchronized void setIccManager(IccManager iccManager) {
        GTLog.DBGPRINTF(16, TAG, "setIccManager(" + iccManager + ") IN\n");
        this._iccManager = iccManager;
        try {
            // Passes _listener even while it is still null; setListener forwards it when it
            // arrives.
            this._iccManager.setReauthServerListener(this._listener);
        } catch (ListenerAlreadySetException exception) {
            GTLog.DBGPRINTF(12, TAG, "setIccManager() exception " + exception.getMessage() + "\n");
        }
        GTLog.DBGPRINTF(16, TAG, "setIccManager() OUT\n");
    }

    @Override
    public synchronized void setListener(ReauthServerListener listener) throws ListenerAlreadySetException {
        // Once a non-null listener is set, every further call throws ListenerAlreadySetException.
        if (null != this._listener) {
            throw new ListenerAlreadySetException();
        }
        this._listener = listener;
        if (null != this._iccManager) {
            try {
                this._iccManager.setReauthServerListener(this._listener);
            } catch (ListenerAlreadySetException exception) {
                GTLog.DBGPRINTF(12, TAG, "setListener setIccManager() exception " + exception.getMessage() + "\n");
            }
        }
    }
}
