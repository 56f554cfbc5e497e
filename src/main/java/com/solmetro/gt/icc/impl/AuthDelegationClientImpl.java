/*
 * Sends authentication delegation requests for a user id through an IccManager, queuing the ids in
 * arrival order while no manager has been set. setIccManager stores the manager, hands it the
 * events listener, then drains the queue, sending each id with the same fixed arguments that
 * sendAuthRequest uses. A queued request that fails is reported to the listener through
 * onAuthDelegationResponse with the exception message, while a request sent directly rethrows its
 * exception to the caller. sendAuthRequest and setIccManager are both synchronized on this object,
 * so no id can be added to the queue while it is being drained.
 */
package com.solmetro.gt.icc.impl;

import com.solmetro.gt.icc.AuthDelegationClient;
import com.solmetro.gt.icc.AuthDelegationClientEventsListener;
import com.solmetro.gt.icc.GTServicesException;
import com.solmetro.gt.icc.ListenerAlreadySetException;
import com.solmetro.gt.ndkproxy.icc.IccManager;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.utils.LogUtils;

import java.util.LinkedList;

final class AuthDelegationClientImpl implements AuthDelegationClient {
    private IccManager iccManager;
    private AuthDelegationClientEventsListener eventsListener;
    /**
     * User ids waiting for a manager; setIccManager sends them oldest first.
     */
    private LinkedList<String> pendingRequests;

    public AuthDelegationClientImpl() {
        GTLog.DBGPRINTF(16,"AuthDelegationClientImpl", "AuthDelegationClientImpl() IN\n");
        this.iccManager = null;
        this.eventsListener = null;
        this.pendingRequests = new LinkedList<>();
        GTLog.DBGPRINTF(16, "AuthDelegationClientImpl", "AuthDelegationClientImpl() OUT\n");
    }

    public final synchronized void setIccManager(IccManager iccmgr) {
        GTLog.DBGPRINTF(16, "AuthDelegationClientImpl", "setIccManager(" + iccmgr + ") IN\n");
        this.iccManager = iccmgr;

        try {
            // Hands over the listener held now, which is null if the listener setter has not run
            // yet.
            this.iccManager.setClientAuthDelegationListener(eventsListener);
        } catch (ListenerAlreadySetException e) {
            GTLog.DBGPRINTF(12, "AuthDelegationClientImpl", "setIccManager(" + iccmgr + ") exception" + e.getMessage() + "\n");
        }

        // send the requests queued while no IccManager was set
        while(!pendingRequests.isEmpty()) {
            // remove() takes from the head, so queued ids go out in the order they were added.
            String userId = pendingRequests.remove();
            GTLog.DBGPRINTF(16, "AuthDelegationClientImpl", " setIccManager() processing queued auth req: " + userId + "\n");
            try {
                // Same arguments as the direct path in sendAuthRequest.
                iccManager.sendConRequest(userId, false , true, true, null, null);
            } catch (GTServicesException e) {
                GTLog.DBGPRINTF(12, "AuthDelegationClientImpl", "setIccManager() Exception: " + e.getMessage() + "\n");
                // The failure goes to the listener instead of being thrown, so the remaining
                // queued ids are still sent; with no listener it is only logged.
                if (eventsListener != null)
                    eventsListener.onAuthDelegationResponse(null, userId, false, -1, e.getMessage());
            }
        }
        GTLog.DBGPRINTF(16, "AuthDelegationClientImpl", "setIccManager() OUT\n");
    }

    @Override
    public final synchronized void sendAuthRequest(String userId)
            throws GTServicesException {
        GTLog.DBGPRINTF(16, "AuthDelegationClientImpl", "sendAuthRequest( " + userId + " ) IN\n");
        // With a manager set, the request goes out at once and any failure propagates to the
        // caller.
        if (iccManager != null) {
            GTLog.DBGPRINTF(16, "AuthDelegationClientImpl", " sendAuthRequest() processing right away\n");
            try {
                iccManager.sendConRequest(userId, false , true, true, null, null);
            } catch (GTServicesException e) {
                GTLog.DBGPRINTF(12, "AuthDelegationClientImpl", " sendAuthRequest() GTServicesException:\n");
                LogUtils.logStackTrace(e);
                throw e;
            }
        } else {
            GTLog.DBGPRINTF(16, "AuthDelegationClientImpl", " sendAuthRequest() saving for later processing\n");
            // Duplicate ids are kept, and each one is sent separately later.
            pendingRequests.add(userId);
        }

        GTLog.DBGPRINTF(16, "AuthDelegationClientImpl", "sendAuthRequest() OUT\n");
    }

    @Override
    public final void setClientAuthDelegationListener(AuthDelegationClientEventsListener listener) throws ListenerAlreadySetException {
        // Only the first listener is accepted; a second call throws even if it passes the same
        // object.
        if(this.eventsListener != null) {
            throw new ListenerAlreadySetException();
        } else {
            this.eventsListener = listener;
            IccManager manager = this.iccManager;
            if(manager != null) {
                // A ListenerAlreadySetException from the manager is not caught here; it reaches
                // the caller after the field has already been set.
                manager.setClientAuthDelegationListener(listener);
            }

        }
    }
}
