/*
 * Holds the server-side authentication delegation listener and hands it to an IccManager,
 * whichever of the two is set first. setIccManager forwards the listener held at that moment, and
 * setAuthDelegationServerEventsListener forwards a new listener only when a manager is present;
 * the class sends no messages itself.
 */
package com.solmetro.gt.icc.impl;

import com.solmetro.gt.icc.AuthDelegationServer;
import com.solmetro.gt.icc.AuthDelegationServerEventsListener;
import com.solmetro.gt.icc.ListenerAlreadySetException;
import com.solmetro.gt.ndkproxy.icc.IccManager;
import com.solmetro.gt.ndkproxy.util.GTLog;

final class AuthDelegationServerImpl implements AuthDelegationServer {
    private IccManager iccManager;
    /**
     * Package-visible; set once through setAuthDelegationServerEventsListener.
     */
    AuthDelegationServerEventsListener eventsListener;

    public AuthDelegationServerImpl() {
        GTLog.DBGPRINTF(16, "AuthDelegationServerImpl", "AuthDelegationServerImpl() IN\n");
        iccManager = null;
        eventsListener = null;
        GTLog.DBGPRINTF(16, "AuthDelegationServerImpl", "AuthDelegationServerImpl() OUT\n");
    }

    public final void setIccManager(IccManager iccmgr) {
        GTLog.DBGPRINTF(16, "AuthDelegationServerImpl", "setIccManager(" + iccmgr + ") IN\n");
        this.iccManager = iccmgr;

        try {
            // Passes the current listener, which is null if the listener setter has not run yet.
            this.iccManager.setServerAuthDelegationListener(this.eventsListener);
        } catch (ListenerAlreadySetException e) {
            GTLog.DBGPRINTF(12, "AuthDelegationServerImpl", "setIccManager() exception " + e.getMessage() + "\n");
        }

        GTLog.DBGPRINTF(16, "AuthDelegationServerImpl", "setIccManager() OUT\n");
    }

    @Override
    public final void setAuthDelegationServerEventsListener(AuthDelegationServerEventsListener listener)
            throws ListenerAlreadySetException {
        // A second listener is refused with ListenerAlreadySetException.
        if (this.eventsListener != null) {
            throw new ListenerAlreadySetException();
        } else {
            this.eventsListener = listener;
            IccManager manager = this.iccManager;
            if (manager != null) {
                // A rejection by the manager is not caught and propagates, with the field already
                // updated.
                manager.setServerAuthDelegationListener(listener);
            }

        }
    }
}
