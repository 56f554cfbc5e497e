package com.solmetro.gt.ndkproxy.icc.reauth.client;

import com.solmetro.gt.icc.IccVersion;
import com.solmetro.gt.icc.ReauthClientListener;
import com.solmetro.gt.ndkproxy.icc.IccManager;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.Map;

/**
 * A REAUTH_RESP received from appID. Only a response from the current auth delegate reaches the
 * client listener; a missing result counts as 500 and a missing operation ID as 0. The response
 * carries no token, so the listener gets "".
 */
public final class ReauthResponseToHandle {
    private static final String TAG = "ReauthResponseToHandle";

    private final IccManager _iccManager;
    private final String _appID;
    private final Map<String, Object> _annotations;

    public ReauthResponseToHandle(IccManager iccManager, String appID, Map<String, Object> annotations) {
        _iccManager = iccManager;
        _appID = appID;
        _annotations = annotations;
    }

    public void process(String currentAuthDelegate, IccVersion version) {
        if (currentAuthDelegate == null || !currentAuthDelegate.startsWith(_appID)) {
            GTLog.DBGPRINTF(12, TAG, "process() response from " + _appID + " is not from the auth delegate "
                    + currentAuthDelegate + "\n");
            return;
        }

        ReauthClientListener listener = _iccManager.getReauthClientListener();
        if (listener == null) {
            GTLog.DBGPRINTF(12, TAG, "process() no reauth client listener\n");
            return;
        }

        final Object annotationResult = _annotations.get("result");
        final int result = annotationResult instanceof Integer ? (Integer) annotationResult : 500;

        final Object annotationOperationId = _annotations.get("operationId");
        final int operationId = annotationOperationId instanceof Integer ? (Integer) annotationOperationId : 0;

        listener.onReauthResponse("", result, operationId);
    }
}
