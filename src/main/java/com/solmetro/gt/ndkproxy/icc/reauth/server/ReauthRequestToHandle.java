package com.solmetro.gt.ndkproxy.icc.reauth.server;

import com.solmetro.gt.icc.IccVersion;
import com.solmetro.gt.icc.ReauthServerListener;
import com.solmetro.gt.ndkproxy.icc.IccManager;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.Map;

/**
 * A REAUTH_REQ received from another app. As for an authorization CON_REQ, a request from the
 * package of this app's own auth delegate is refused, and so is one that finds no reauth server
 * listener set.
 */
public final class ReauthRequestToHandle {
    private static final String TAG = "ReauthRequestToHandle";

    private final IccManager _iccManager;
    private final Map<String, Object> _annotations;

    public ReauthRequestToHandle(IccManager iccManager, Map<String, Object> annotations) {
        _iccManager = iccManager;
        _annotations = annotations;
    }

    public boolean process(String appID, String pkgName, String activityName, IccVersion version,
            String currentAuthDelegate) {
        if (currentAuthDelegate != null && currentAuthDelegate.startsWith(pkgName)) {
            GTLog.DBGPRINTF(12, TAG, "process() current AuthDelegate set to " + currentAuthDelegate
                    + " reauth request sent from " + pkgName + "\n");
            return false;
        }

        ReauthServerListener listener = _iccManager.getReauthServerListener();
        if (listener == null) {
            GTLog.DBGPRINTF(12, TAG, "process() reauth currently unavailable for " + appID + "\n");
            return false;
        }

        GTLog.DBGPRINTF(16, TAG, "process() reauth request from " + appID + " with " + _annotations.size()
                + " annotations\n");
        return true;
    }
}
