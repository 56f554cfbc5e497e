/*
 * Forwards reauthentication requests to an IccManager, and holds them until one is supplied.
 * sendReauthRequest sends at once when a manager is set, or appends to _Q otherwise; setIccManager
 * then installs the listener on the new manager and drains _Q in arrival order. The listener and
 * the manager can be set in either order, because whichever call comes second hands the listener
 * to the manager. All three public methods synchronize on this instance, so no request can be
 * added to _Q while it is being drained.
 */
package com.solmetro.gt.icc.impl;

import com.solmetro.gt.icc.GTServicesException;
import com.solmetro.gt.icc.ListenerAlreadySetException;
import com.solmetro.gt.icc.ReauthClient;
import com.solmetro.gt.icc.ReauthClientListener;
import com.solmetro.gt.ndkproxy.icc.IccManager;
import com.solmetro.gt.ndkproxy.icc.reauth.client.ReauthRequestToSend;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.utils.LogUtils;

import java.util.LinkedList;

public final class ReauthClientImpl implements ReauthClient {
    private static final String TAG = ReauthClientImpl.class.getSimpleName();

    private IccManager _iccManager = null;
    private ReauthClientListener _listener = null;

    // Requests made before an IccManager is available; sent once it is set
    private LinkedList<ReauthRequestToSend> _Q;

    public ReauthClientImpl() {
        GTLog.DBGPRINTF(16, TAG, "ReauthClientImpl() IN\n");
        this._Q = new LinkedList<>();
        GTLog.DBGPRINTF(16, TAG, "ReauthClientImpl() OUT\n");
    }

    @Override
    public synchronized void sendReauthRequest(String appId, String dn, String gs, String pwdChallenge, long dHA1, long dHA2, int iCount, boolean bUseCache, boolean bForceRefresh) throws GTServicesException {
        GTLog.DBGPRINTF(16, TAG, "sendReauthRequest( " + appId + " ) IN\n");

        ReauthRequestToSend request = new ReauthRequestToSend(appId, dn, gs, pwdChallenge, dHA1, dHA2,
                iCount, bUseCache, bForceRefresh);

        // Failures on this direct path are rethrown to the caller, whereas failures of queued
        // requests in setIccManager can only be reported through the listener.
        if (null != this._iccManager) {
            GTLog.DBGPRINTF(16, TAG, " sendReauthRequest() processing right away\n");
            try {
                this._iccManager.sendReauthRequest(request);
            } catch (GTServicesException exception) {
                GTLog.DBGPRINTF(12, TAG, " sendReauthRequest() GTServicesException:\n");
                LogUtils.logStackTrace(exception);
                throw exception;
            }
        } else {
            GTLog.DBGPRINTF(16, TAG, " sendReauthRequest() saving for later processing\n");
            this._Q.add(request);
        }
        GTLog.DBGPRINTF(16, TAG, "sendReauthRequest() OUT\n");
    }

    public synchronized void setIccManager(IccManager iccManager) {
        GTLog.DBGPRINTF(16, TAG, "setIccManager(" + iccManager + ") IN\n");
        this._iccManager = iccManager;
        try {
            // _listener may still be null here; setListener forwards it once it is set. A
            // ListenerAlreadySetException from the manager is logged and otherwise ignored.
            iccManager.setReauthClientListener(this._listener);
        } catch (ListenerAlreadySetException exception) {
            GTLog.DBGPRINTF(12, TAG, " setIccManager() exception " + exception.getMessage() + "\n");
        }
        // Each queued request is removed before it is sent, so a failing one is dropped rather
        // than retried, and the loop goes on with the rest.
        while (!this._Q.isEmpty()) {
            ReauthRequestToSend request = this._Q.remove();
            GTLog.DBGPRINTF(16, TAG, " setIccManager() processing queued reauth req: " + request.getRequestedApp() + "\n");
            try {
                this._iccManager.sendReauthRequest(request);
            } catch (GTServicesException exception) {
                GTLog.DBGPRINTF(12, TAG, "setIccManager() Exception: "+ exception.getMessage() + "\n");
                if (null != this._listener) {
                    // The caller of sendReauthRequest returned long ago, so a send failure becomes
                    // a synthetic response with an empty first argument and the fixed numbers
                    // shown; with no listener set, the failure is only logged.
                    this._listener.onReauthResponse("", 500, 0);
                }
            }
        }
        GTLog.DBGPRINTF(16, TAG, "setIccManager() OUT\n");
    }

    @Override
    public synchronized void setListener(ReauthClientListener listener) throws ListenerAlreadySetException {
        GTLog.DBGPRINTF(16, TAG, "setListener(" + listener + ")\n");
        // Once a non-null listener is set, any further call throws, even one passing the same
        // listener.
        if (null != this._listener) {
            throw new ListenerAlreadySetException();
        }
        this._listener = listener;
        if (null != this._iccManager) {
            try {
                this._iccManager.setReauthClientListener(this._listener);
            } catch (ListenerAlreadySetException exception) {
                GTLog.DBGPRINTF(12, TAG, "setListener setIccManager() exception " + exception.getMessage() + "\n");
            }
        }
    }
}
